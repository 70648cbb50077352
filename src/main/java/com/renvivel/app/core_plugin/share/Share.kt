package com.renvivel.app.core_plugin.share

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** Shares files through the vendor's share screen when present, else the system chooser. */
class Share(private val context: Context, private val activity: Activity?, private val manager: ShareSuccessManager) {

    /** The vendor (Huawei Share) activity that takes files, or null when it isn't installed. */
    val availableOemChooser: ComponentName?
        get() = context.packageManager.queryIntentActivities(Intent(Intent.ACTION_SEND).setType("*/*"), 0)
            .firstOrNull { it.activityInfo.packageName == OEM_SHARE_PACKAGE }
            ?.let { ComponentName(it.activityInfo.packageName, it.activityInfo.name) }

    fun shareFiles(paths: List<String>, mimeTypes: List<String>?, text: String?, subject: String?, withResult: Boolean) {
        val uris = ArrayList(paths.map { FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(it)) })
        val intent = if (uris.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        intent.type = mimeTypes?.distinct()?.singleOrNull() ?: "*/*"
        text?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
        subject?.let { intent.putExtra(Intent.EXTRA_SUBJECT, it) }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val oem = availableOemChooser
        val launch = if (oem != null) intent.setComponent(oem) else Intent.createChooser(intent, null)
        (activity ?: manager.context).startActivity(if (activity == null) launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) else launch)
    }

    private companion object {
        const val OEM_SHARE_PACKAGE = "com.huawei.android.instantshare"
    }
}
