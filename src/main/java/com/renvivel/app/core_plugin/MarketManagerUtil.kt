package com.renvivel.app.core_plugin

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/** Installed-app checks and app-store hand-offs for CorePlugin. */
object MarketManagerUtil {

    fun appIsExist(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** Opens the app's launcher activity, or its store page when it isn't installed. */
    fun toThirdApp(context: Context, packageName: String?) {
        val intent = packageName?.let { context.packageManager.getLaunchIntentForPackage(it) }
        if (intent == null) {
            toMarket(context, packageName)
            return
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun toMarket(context: Context, packageName: String?) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${packageName ?: context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (intent.resolveActivity(context.packageManager) != null) context.startActivity(intent)
    }

    /** Package names of the installed apps that handle market:// links. */
    fun getInstallMarkets(context: Context): List<String> {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
        return context.packageManager.queryIntentActivities(intent, 0).map { it.activityInfo.packageName }.distinct()
    }
}
