// Stand-in for Flutter's ActivityPluginBinding: the attached activity and the listeners that
// the host activity feeds its results to.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import io.flutter.plugin.common.PluginRegistry;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityPluginBinding {
    private final Activity activity;
    final List<PluginRegistry.ActivityResultListener> resultListeners = new CopyOnWriteArrayList<>();
    final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new CopyOnWriteArrayList<>();
    final List<PluginRegistry.NewIntentListener> intentListeners = new CopyOnWriteArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityResultListener(PluginRegistry.ActivityResultListener l) { resultListeners.add(l); }

    public void removeActivityResultListener(PluginRegistry.ActivityResultListener l) { resultListeners.remove(l); }

    public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener l) { permissionListeners.add(l); }

    public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener l) { permissionListeners.remove(l); }

    public void addOnNewIntentListener(PluginRegistry.NewIntentListener l) { intentListeners.add(l); }

    public void removeOnNewIntentListener(PluginRegistry.NewIntentListener l) { intentListeners.remove(l); }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (PluginRegistry.ActivityResultListener l : resultListeners) handled |= l.onActivityResult(requestCode, resultCode, data);
        return handled;
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        boolean handled = false;
        for (PluginRegistry.RequestPermissionsResultListener l : permissionListeners) handled |= l.onRequestPermissionsResult(requestCode, permissions, grants);
        return handled;
    }

    public void onNewIntent(Intent intent) {
        for (PluginRegistry.NewIntentListener l : intentListeners) l.onNewIntent(intent);
    }
}
