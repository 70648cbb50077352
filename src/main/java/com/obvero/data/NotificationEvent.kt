package com.obvero.data

import android.app.Notification
import android.content.Context
import android.service.notification.StatusBarNotification

/**
 * One posted notification as it is sent to Dart: [data] is the event map, built from the
 * notification's extras; [uid] (the notification key) names it in later tap and reply calls.
 * messageType is 2 for SMS-like packages and 1 otherwise; the SMS number and SIM slot are filled
 * in by NotificationHandle and copied into the map when set.
 */
class NotificationEvent(
    context: Context,
    val mSbn: StatusBarNotification,
    val namePackage: String,
    val messageType: Int
) {
    val uid: String = mSbn.key

    var phoneNumber: String? = ""
        set(value) {
            field = value
            data["phoneNumber"] = value
        }

    var slotIndex: Int? = -1
        set(value) {
            field = value
            data["slotIndex"] = value
        }

    val data: HashMap<String, Any?> = HashMap()

    init {
        val notification = mSbn.notification
        val extras = notification.extras
        data["package_name"] = namePackage
        data["uid"] = uid
        data["id"] = mSbn.id
        data["messageType"] = messageType
        data["post_time"] = mSbn.postTime
        data["channelId"] = notification.channelId
        data["title"] = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        data["text"] = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        data["bigText"] = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
        data["subText"] = extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString()
        data["textLines"] = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.map { it.toString() }
        data["has_actions"] = !notification.actions.isNullOrEmpty()
        data["can_reply"] = notification.actions?.any { !it.remoteInputs.isNullOrEmpty() } ?: false
        data["app_name"] = try {
            val pm = context.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(namePackage, 0)).toString()
        } catch (e: Exception) {
            namePackage
        }
    }
}
