// Stand-in for Flutter's FlutterFragmentActivity: puts the FlutterFragment from
// createFlutterFragment into its content and forwards results and intents to it. Its launch
// settings come from the launching Intent's extras, as in Flutter.
package io.flutter.embedding.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import androidx.fragment.app.FragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import java.util.List;

public class FlutterFragmentActivity extends FragmentActivity {
    private static final String TAG_FLUTTER_FRAGMENT = "flutter_fragment";
    private FlutterFragment flutterFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        flutterFragment = (FlutterFragment) getSupportFragmentManager().findFragmentByTag(TAG_FLUTTER_FRAGMENT);
        if (flutterFragment == null) {
            flutterFragment = createFlutterFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(container.getId(), flutterFragment, TAG_FLUTTER_FRAGMENT).commitNow();
        }
    }

    protected FlutterFragment createFlutterFragment() {
        return new FlutterFragment.NewEngineFragmentBuilder(FlutterFragment.class)
                .dartEntrypoint(getDartEntrypointFunctionName())
                .initialRoute(getInitialRoute())
                .appBundlePath(getAppBundlePath())
                .shouldAttachEngineToActivity(shouldAttachEngineToActivity())
                .build();
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterFragment == null ? null : flutterFragment.getFlutterEngine();
    }

    protected FlutterActivityLaunchConfigs.BackgroundMode getBackgroundMode() {
        String mode = getIntent().getStringExtra("background_mode");
        return mode == null ? FlutterActivityLaunchConfigs.BackgroundMode.opaque
                : FlutterActivityLaunchConfigs.BackgroundMode.valueOf(mode);
    }

    protected RenderMode getRenderMode() {
        return getBackgroundMode() == FlutterActivityLaunchConfigs.BackgroundMode.opaque ? RenderMode.surface : RenderMode.texture;
    }

    protected String getCachedEngineId() {
        return getIntent().getStringExtra("cached_engine_id");
    }

    protected String getCachedEngineGroupId() {
        return getIntent().getStringExtra("cached_engine_group_id");
    }

    public boolean shouldDestroyEngineWithHost() {
        return getIntent().getBooleanExtra("destroy_engine_with_activity", getCachedEngineId() == null);
    }

    protected boolean shouldHandleDeeplinking() {
        return false;
    }

    public boolean shouldAttachEngineToActivity() {
        return true;
    }

    public String getDartEntrypointFunctionName() {
        return "main";
    }

    public String getDartEntrypointLibraryUri() {
        return null;
    }

    public List<String> getDartEntrypointArgs() {
        return null;
    }

    protected String getInitialRoute() {
        String route = getIntent().getStringExtra("route");
        return route != null ? route : "/";
    }

    protected String getAppBundlePath() {
        return "flutter_assets";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (flutterFragment != null) flutterFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (flutterFragment != null) flutterFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (flutterFragment != null) flutterFragment.onNewIntent(intent);
    }
}
