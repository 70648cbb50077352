package com.obvero.models

import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle

/** A notification action that takes a free-form reply. */
class ActionModel(val title: CharSequence?, val remoteInputs: Array<RemoteInput>, val actionIntent: PendingIntent) {

    /** Puts the text into every free-form input and fires the action. */
    @Throws(PendingIntent.CanceledException::class)
    fun sendReply(context: Context, text: String) {
        val results = Bundle()
        remoteInputs.filter { it.allowFreeFormInput }.forEach { results.putCharSequence(it.resultKey, text) }
        val intent = Intent()
        RemoteInput.addResultsToIntent(remoteInputs, intent, results)
        actionIntent.send(context, 0, intent)
    }
}
