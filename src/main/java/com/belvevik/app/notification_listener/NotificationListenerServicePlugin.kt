/*
 * Connects a Flutter plugin to notification-listener behaviour inherited from
 * BaseNotificationListenerPlugin by forwarding each engine and activity lifecycle callback to the
 * matching onMy* method of that base class. The base class learns which service to use only
 * through getNoticeClassName, which names NotificationsHandlerService.
 */
package com.belvevik.app.notification_listener

import com.obvero.base_plugin.BaseNotificationListenerPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class NotificationListenerServicePlugin : BaseNotificationListenerPlugin(), FlutterPlugin, ActivityAware {

    override fun getNoticeClassName(): String {
        // Returns the fully qualified name as a string, not a Class object.
        return NotificationsHandlerService::class.java.name
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        this.onMyAttachedToEngine(flutterPluginBinding)
    }

    override fun onDetachedFromEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        this.onMyDetachedFromEngine(flutterPluginBinding)
    }

    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
        this.onMyAttachedToActivity(activityPluginBinding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        this.onMyDetachedFromActivityForConfigChanges()
    }

    override fun onReattachedToActivityForConfigChanges(activityPluginBinding: ActivityPluginBinding) {
        this.onMyReattachedToActivityForConfigChanges(activityPluginBinding)
    }

    override fun onDetachedFromActivity() {
        this.onMyDetachedFromActivity()
    }

}
