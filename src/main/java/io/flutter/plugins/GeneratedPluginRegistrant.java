package io.flutter.plugins;

import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the plugins the app holds with each new engine, as Flutter's tool generates it.
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.renvivel.app.core_plugin.CorePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin core_plugin, com.renvivel.app.core_plugin.CorePlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.example.creekhealth.CreekhealthPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin creekhealth, com.example.creekhealth.CreekhealthPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.philips.ips.vso.CreekSleepAlgorithmPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin creek_sleep_algorithm, com.philips.ips.vso.CreekSleepAlgorithmPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.belvevik.app.notification_listener.NotificationListenerServicePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin notification_listener, com.belvevik.app.notification_listener.NotificationListenerServicePlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.renvivel.whatsapp_plugin.WhatsappPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin whatsapp_plugin, com.renvivel.whatsapp_plugin.WhatsappPlugin", e);
    }
  }
}
