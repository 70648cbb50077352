package com.belvevik.app.notification_listener

import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.obvero.handle.NotificationHandle
import com.obvero.util.CommonUtil

/**
 * The app's notification listener: hands every posted and removed notification to
 * NotificationHandle, listens for SMS while connected, reports the reconnect after a reboot, and
 * stops on the SHUTDOWN action.
 */
class NotificationsHandlerService : NotificationListenerService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == CommonUtil.ACTION_SHUTDOWN) {
            NotificationHandle.getInstance(this).unregisterSmsReceiver()
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    /** The system binds the listener again after a reboot; the handle then decides whether Dart must start. */
    override fun onListenerConnected() {
        NotificationHandle.getInstance(this).registerSmsReceiver()
        NotificationHandle.getInstance(this).sendRebootEvent()
    }

    override fun onListenerDisconnected() {
        NotificationHandle.getInstance(this).unregisterSmsReceiver()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        NotificationHandle.getInstance(this).onNotificationPosted(sbn)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        NotificationHandle.getInstance(this).onNotificationRemoved(sbn)
    }
}
