// Stand-in for Flutter's FlutterFragment: obtains its engine (cached or new), lets the host
// activity configure it, attaches it to the activity, starts the Dart entrypoint and, on detach,
// destroys the engine when shouldDestroyEngineWithHost says so.
package io.flutter.embedding.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.fragment.app.Fragment;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.ArrayList;
import java.util.List;

public class FlutterFragment extends Fragment {
    private FlutterEngine flutterEngine;
    private boolean attachedToActivity;

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        String cachedId = getCachedEngineId();
        if (cachedId != null) {
            flutterEngine = FlutterEngineCache.getInstance().get(cachedId);
            if (flutterEngine == null) throw new IllegalStateException("No cached engine under " + cachedId);
        } else {
            flutterEngine = new FlutterEngine(context);
        }
        if (getActivity() instanceof FlutterFragmentActivity) {
            ((FlutterFragmentActivity) getActivity()).configureFlutterEngine(flutterEngine);
        }
        if (getArguments() == null || getArguments().getBoolean("should_attach_engine_to_activity", true)) {
            flutterEngine.attachToActivity(getActivity());
            attachedToActivity = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        flutterEngine.getDartExecutor().executeDartEntrypoint(new DartExecutor.DartEntrypoint(
                args.getString("app_bundle_path", "flutter_assets"),
                args.getString("dart_entrypoint_uri"),
                args.getString("dart_entrypoint", "main")));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (flutterEngine == null) return;
        if (attachedToActivity) flutterEngine.detachFromActivity();
        attachedToActivity = false;
        if (shouldDestroyEngineWithHost()) flutterEngine.destroy();
        flutterEngine = null;
    }

    public String getCachedEngineId() {
        return getArguments() == null ? null : getArguments().getString("cached_engine_id");
    }

    public boolean shouldDestroyEngineWithHost() {
        Bundle args = getArguments();
        boolean cached = args != null && args.getString("cached_engine_id") != null;
        return args == null ? true : args.getBoolean("destroy_engine_with_fragment", !cached);
    }

    /** Activity results, permission results and new intents reach the engine's plugins. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (flutterEngine != null && flutterEngine.getActivityPluginBinding() != null) {
            flutterEngine.getActivityPluginBinding().onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (flutterEngine != null && flutterEngine.getActivityPluginBinding() != null) {
            flutterEngine.getActivityPluginBinding().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onNewIntent(Intent intent) {
        if (flutterEngine != null && flutterEngine.getActivityPluginBinding() != null) {
            flutterEngine.getActivityPluginBinding().onNewIntent(intent);
        }
    }

    private static <T extends FlutterFragment> T create(Class<T> type, Bundle args) {
        try {
            T fragment = type.getDeclaredConstructor().newInstance();
            fragment.setArguments(args);
            return fragment;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not create " + type.getName(), e);
        }
    }

    public static class CachedEngineFragmentBuilder {
        private final Class<? extends FlutterFragment> type;
        private final Bundle args = new Bundle();

        public CachedEngineFragmentBuilder(Class<? extends FlutterFragment> type, String engineId) {
            this.type = type;
            args.putString("cached_engine_id", engineId);
        }

        public CachedEngineFragmentBuilder renderMode(RenderMode mode) { args.putString("flutterview_render_mode", mode.name()); return this; }

        public CachedEngineFragmentBuilder transparencyMode(TransparencyMode mode) { args.putString("flutterview_transparency_mode", mode.name()); return this; }

        public CachedEngineFragmentBuilder handleDeeplinking(Boolean value) { args.putBoolean("handle_deeplinking", value); return this; }

        public CachedEngineFragmentBuilder shouldAttachEngineToActivity(boolean value) { args.putBoolean("should_attach_engine_to_activity", value); return this; }

        public CachedEngineFragmentBuilder destroyEngineWithFragment(boolean value) { args.putBoolean("destroy_engine_with_fragment", value); return this; }

        public CachedEngineFragmentBuilder shouldDelayFirstAndroidViewDraw(boolean value) { args.putBoolean("should_delay_first_android_view_draw", value); return this; }

        @SuppressWarnings("unchecked")
        public <T extends FlutterFragment> T build() { return (T) create(type, args); }
    }

    public static class NewEngineFragmentBuilder {
        private final Class<? extends FlutterFragment> type;
        private final Bundle args = new Bundle();

        public NewEngineFragmentBuilder(Class<? extends FlutterFragment> type) {
            this.type = type;
        }

        public NewEngineFragmentBuilder dartEntrypoint(String name) { args.putString("dart_entrypoint", name); return this; }

        public NewEngineFragmentBuilder dartLibraryUri(String uri) { args.putString("dart_entrypoint_uri", uri); return this; }

        public NewEngineFragmentBuilder dartEntrypointArgs(List<String> list) {
            args.putStringArrayList("dart_entrypoint_args", list == null ? null : new ArrayList<>(list));
            return this;
        }

        public NewEngineFragmentBuilder initialRoute(String route) { args.putString("initial_route", route); return this; }

        public NewEngineFragmentBuilder appBundlePath(String path) { args.putString("app_bundle_path", path); return this; }

        public NewEngineFragmentBuilder flutterShellArgs(FlutterShellArgs shellArgs) { args.putStringArray("initialization_args", shellArgs.toArray()); return this; }

        public NewEngineFragmentBuilder handleDeeplinking(Boolean value) { args.putBoolean("handle_deeplinking", value); return this; }

        public NewEngineFragmentBuilder renderMode(RenderMode mode) { args.putString("flutterview_render_mode", mode.name()); return this; }

        public NewEngineFragmentBuilder transparencyMode(TransparencyMode mode) { args.putString("flutterview_transparency_mode", mode.name()); return this; }

        public NewEngineFragmentBuilder shouldAttachEngineToActivity(boolean value) { args.putBoolean("should_attach_engine_to_activity", value); return this; }

        public NewEngineFragmentBuilder shouldDelayFirstAndroidViewDraw(boolean value) { args.putBoolean("should_delay_first_android_view_draw", value); return this; }

        @SuppressWarnings("unchecked")
        public <T extends FlutterFragment> T build() { return (T) create(type, args); }
    }
}
