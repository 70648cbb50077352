package com.obvero.util

import android.app.Notification
import com.obvero.models.ActionModel

object NotificationUtils {

    /**
     * The first action, among the notification's own and then its wearable extender's, that takes
     * free-form remote input; null when there is none.
     */
    @JvmStatic
    fun getQuickReplyAction(notification: Notification, packageName: String?): ActionModel? {
        val actions = (notification.actions ?: emptyArray()).toList() + Notification.WearableExtender(notification).actions
        val action = actions.firstOrNull { a -> a.actionIntent != null && a.remoteInputs?.any { it.allowFreeFormInput } == true }
            ?: return null
        return ActionModel(action.title, action.remoteInputs, action.actionIntent)
    }
}
