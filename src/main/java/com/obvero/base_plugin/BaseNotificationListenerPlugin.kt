package com.obvero.base_plugin

import com.obvero.channel.NotificationMethodChannel
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/**
 * Shared plugin body of the notification listener: the app's plugin names its listener service
 * and forwards each Flutter lifecycle callback to the matching onMy* method.
 */
abstract class BaseNotificationListenerPlugin {
    private var channel: NotificationMethodChannel? = null
    private var activityBinding: ActivityPluginBinding? = null

    /** Fully qualified class name of the app's NotificationListenerService. */
    abstract fun getNoticeClassName(): String

    fun onMyAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = NotificationMethodChannel(binding.binaryMessenger, getNoticeClassName(), binding.applicationContext)
            .also { it.setFlutterEngine(binding.flutterEngine) }
    }

    fun onMyDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        if (NotificationMethodChannel.instanceNotificationMethodChannel === channel) {
            NotificationMethodChannel.instanceNotificationMethodChannel = null
        }
        channel?.setFlutterEngine(null)
        channel = null
    }

    fun onMyAttachedToActivity(binding: ActivityPluginBinding) {
        val channel = channel ?: return
        activityBinding = binding
        channel.setActivity(binding.activity)
        binding.addActivityResultListener(channel)
    }

    fun onMyDetachedFromActivityForConfigChanges() = onMyDetachedFromActivity()

    fun onMyReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onMyAttachedToActivity(binding)

    fun onMyDetachedFromActivity() {
        channel?.let { activityBinding?.removeActivityResultListener(it) }
        channel?.setActivity(null)
        activityBinding = null
    }
}
