package com.renvivel.app.core_plugin

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

/** Opens the vendor's auto-start settings, falling back to the app's details screen. */
object RomUtil {
    private val autoStartScreens = listOf(
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
    )

    fun openStart(context: Context) = open(context, autoStartScreens)

    fun openVivoSubSettings(context: Context) = open(context, autoStartScreens.filter { it.packageName.startsWith("com.vivo") })

    private fun open(context: Context, screens: List<ComponentName>) {
        val installed = screens.firstOrNull {
            try { context.packageManager.getActivityInfo(it, 0); true } catch (e: PackageManager.NameNotFoundException) { false }
        }
        val intent = installed?.let { Intent().setComponent(it) } ?: Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
