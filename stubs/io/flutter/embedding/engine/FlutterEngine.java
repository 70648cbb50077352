// Stand-in for Flutter's FlutterEngine: holds the DartExecutor (the channels), the plugin registry
// and the activity binding. As in Flutter, a new engine registers the app's plugins through
// io.flutter.plugins.GeneratedPluginRegistrant.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private final FlutterJNI flutterJNI = new FlutterJNI();
    private final DartExecutor dartExecutor = new DartExecutor();
    private final Context context;
    private final Plugins plugins = new Plugins();
    private ActivityPluginBinding activityBinding;

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class).invoke(null, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("GeneratedPluginRegistrant failed", e);
        }
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public ActivityPluginBinding getActivityPluginBinding() {
        return activityBinding;
    }

    public void attachToActivity(Activity activity) {
        detachFromActivity();
        activityBinding = new ActivityPluginBinding(activity);
        for (FlutterPlugin p : plugins.list) {
            if (p instanceof ActivityAware) ((ActivityAware) p).onAttachedToActivity(activityBinding);
        }
    }

    public void detachFromActivity() {
        if (activityBinding == null) return;
        for (FlutterPlugin p : plugins.list) {
            if (p instanceof ActivityAware) ((ActivityAware) p).onDetachedFromActivity();
        }
        activityBinding = null;
    }

    public void destroy() {
        detachFromActivity();
        for (FlutterPlugin p : new ArrayList<>(plugins.list)) {
            p.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(context, this));
        }
        plugins.list.clear();
        dartExecutor.detach();
        flutterJNI.detachFromNativeAndReleaseResources();
    }

    public class Plugins {
        final List<FlutterPlugin> list = new ArrayList<>();

        public void add(FlutterPlugin plugin) {
            if (has(plugin.getClass())) return;
            list.add(plugin);
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, FlutterEngine.this));
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        public boolean has(Class<? extends FlutterPlugin> type) {
            return get(type) != null;
        }

        public FlutterPlugin get(Class<? extends FlutterPlugin> type) {
            for (FlutterPlugin p : list) if (p.getClass() == type) return p;
            return null;
        }
    }
}
