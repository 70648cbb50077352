package com.obvero.util

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.provider.Settings
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationManagerCompat

import com.obvero.LogUtilHandler

object CommonUtil {
    const val SHARED_PREFERENCES_KEY = "flutter_notification_cache"
    const val CALLBACK_DISPATCHER_HANDLE_KEY = "callback_dispatch_handler"
    const val CALLBACK_HANDLE_KEY = "callback_handler"
    const val ACTION_SHUTDOWN = "SHUTDOWN"

    const val METHOD_CHANNEL_NAME = "notification_listener/method"
    const val REMOTE_SHARED_PREFERENCES_KEY = "FlutterSharedPreferences"
    const val REMOTE_SHARED_enterFlutterActivity_KEY = "flutter.enterFlutterActivity"
    const val FLUTTER_ENGINE_CACHE_KEY = "flutter_engine_main"
    const val ACTION_SMS_RECEIVE = "android.provider.Telephony.SMS_RECEIVED"

    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        return null != getRunningService(context, serviceClass)
    }
    fun isServiceRunning(context: Context,className:String): Boolean {
        return null != getRunningService(context, className)
    }
    private fun getRunningService(context: Context, serviceClass: Class<*>): ActivityManager.RunningServiceInfo? {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE keeps the list from being cut short; className must match exactly.
        for (_service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == _service.service.className) {
                return _service
            }
        }
        return null
    }
    private fun getRunningService(context: Context, className: String): ActivityManager.RunningServiceInfo? {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (_service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (className == _service.service.className) {
                return _service
            }
        }
        return null
    }
    private fun permissionGiven(context: Context): Boolean {
        val packageName = context.packageName
        try {
            NotificationManagerCompat.getEnabledListenerPackages(context)
            val flat = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
            if (!TextUtils.isEmpty(flat)) {
                // The setting is a colon-separated list of flattened component names, e.g.
                // "a.b/.Svc:c.d/.Other" gives two entries.
                val names = flat.split(":").toTypedArray()
                for (name in names) {
                    val cn = ComponentName.unflattenFromString(name)
                    // An unparsable entry yields a null cn, which never equals the package name.
                    if (TextUtils.equals(packageName, cn?.packageName)) {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.w("CrashHandler", "permissionGiven__${Unit}")
        }
        return false
    }

    // 检查用户是否开启通知读取权限
    fun isNotificationListenerEnabled(context: Context): Boolean {
        val packageNames = NotificationManagerCompat.getEnabledListenerPackages(context)
        return packageNames.contains(context.packageName)
    }


    // 跳转到通知读取权限设置界面
     fun openPermissionSettings(context: Context): Boolean {
        return try {
            val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            // NEW_TASK lets a non-Activity context start the settings screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun enableServiceSettings(context: Context, className: String) {
        toggleServiceSettings(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, className)
    }

    fun disableServiceSettings(context: Context, className: String) {
        toggleServiceSettings(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, className)
    }

    private fun toggleServiceSettings(context: Context, state: Int, className: String) {
        val p = ComponentName(context, className)
        val pm = context.packageManager
        // DONT_KILL_APP keeps this process alive while the component state changes.
        pm.setComponentEnabledSetting(p, state, PackageManager.DONT_KILL_APP)
    }
    fun startNotificationService(context: Context, className: String): Boolean {
        // Reads the secure setting directly and returns false when it is empty or does not list
        // this package.
        if (!permissionGiven(context)) {
            Log.e("CommonUtil", "can't get permission to start service.")
            return false
        }
        LogUtilHandler.getInstance(context).sendMessage("CommonUtil", "startNotificationService---")
        val intent = Intent()
        // className must be the fully qualified class name inside this package.
        intent.setClassName(context, className)
        context.startService(intent)
        // Disabling and then re-enabling the component makes the system drop and re-add it; the
        // order must stay so the component ends enabled.
        disableServiceSettings(context, className)
        enableServiceSettings(context, className)
        return true
    }


    fun Drawable.toBitmap():Bitmap{
        if (this is BitmapDrawable){
            // Returns the drawable's own bitmap, so drawing into it changes the drawable.
            return this.bitmap
        }
        // Needs a positive intrinsic size, because createBitmap rejects zero or negative
        // dimensions.
        val bitmap = Bitmap.createBitmap(this.intrinsicWidth,this.intrinsicHeight,Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.apply {
            // Inside apply, this is the canvas, so the bounds cover the whole bitmap.
            this@toBitmap.setBounds(0,0,this.width,this.height)
            this@toBitmap.draw(this)
        }
        return bitmap
    }
}
