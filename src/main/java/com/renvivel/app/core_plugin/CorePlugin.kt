/*
 * Bridges a Flutter method channel named "core_plugin" to Android services: app and market
 * lookups, APK install, battery optimization, runtime permissions, public directory paths, local
 * music scanning, vendor settings screens, SIM checks and a share helper. onAttachedToEngine must
 * run first, because it sets the application context and builds the share objects that every later
 * call uses. onMethodCall dispatches on the method name and answers through the Result, either
 * right away or later from a permission callback. The activity-aware callbacks keep an optional
 * current activity, and every permission request needs that activity.
 */
package com.renvivel.app.core_plugin

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.renvivel.app.core_plugin.share.Share
import com.renvivel.app.core_plugin.share.ShareSuccessManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CorePlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /**
   * Built once per engine attach from the application context, then handed to Share so both
   * objects use the same instance.
   */
  private lateinit var manager: ShareSuccessManager
  private lateinit var methodChannel : MethodChannel
  /**
   * Application context, set in onAttachedToEngine; because it is lateinit, any use before that
   * call throws UninitializedPropertyAccessException.
   */
  internal lateinit var mContext: Context
  /**
   * Set and cleared by the activity callbacks below. Each permission branch casts it to
   * FragmentActivity, so a host activity of another type throws ClassCastException.
   */
  private var mActivity: Activity? = null
  private lateinit var share: Share

  /// 静态实例
  companion object {
    /**
     * Points at the most recently attached plugin, so a second engine attach overwrites the first
     * reference.
     */
    @JvmStatic
    var instanceCorePlugin: CorePlugin? = null

    const val TAG = "lxk_CorePlugin"
  }

  /**
   * The order matters: mContext is assigned before ShareSuccessManager and Share are constructed,
   * because both take it.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    Log.i(TAG, "on attached to engine")
    instanceCorePlugin = this
    mContext = flutterPluginBinding.applicationContext
    // The channel name must match the one the Dart side opens, or no calls arrive here.
    methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "core_plugin")
    methodChannel.setMethodCallHandler(this);
    manager = ShareSuccessManager(mContext)
    share = Share(mContext, null,manager)
    Log.i(TAG, "attached engine finished")
  }

  /**
   * Synchronous branches reply inline. Branches that request permissions pass the Result into a
   * callback object, which replies once the user answers.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    Log.i(TAG, "attached engine ${call.method}")
    when (call.method) {
      // ==================== 系统/应用管理 ====================
      "appIsExist" -> {
        // A missing packageName answers false instead of failing the call.
        val packageName = call.argument<String>("packageName")
        if (packageName != null) {
          result.success(MarketManagerUtil.appIsExist(mContext, packageName))
        } else {
          result.success(false)
        }
      }

      "toThirdApp" -> {
        val packageName = call.argument<String>("packageName")
        MarketManagerUtil.toThirdApp(mContext, packageName)
        result.success(true)
      }

      "toMarket" -> {
        val packageName = call.argument<String>("packageName")
        MarketManagerUtil.toMarket(mContext, packageName)
        result.success(true)
      }

      "getInstallMarkets" -> {
        result.success(MarketManagerUtil.getInstallMarkets(mContext))
      }

      "installApkFromCache" -> {
        try {
          val filePath = call.argument<String>("filePath")
          // A null or empty path answers false without building an intent.
          if (filePath != null && filePath != "") {
            val intent = Intent(Intent.ACTION_VIEW)
            // NEW_TASK is required because the activity is started from the application context,
            // not from an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Grants the installer read access to the content URI, since it cannot open the raw
            // file path.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The authority is the package name plus ".fileprovider" and must match the manifest's
            // provider. A file outside that provider's configured paths throws, and the catch
            // below answers false.
            val uri = FileProvider.getUriForFile(
              mContext,
              mContext.packageName + ".fileprovider",
              File(filePath)
            )
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            // 检查是否有应用可以处理该Intent
            if (intent.resolveActivity(mContext.packageManager) != null) {
              mContext.startActivity(intent)
              result.success(true)
            } else {
              Log.w(TAG, "No app can handle installation")
              result.success(false)
            }
          } else result.success(false)
        } catch (e: Exception) {
          Log.w(TAG, "No app can handle installation${e}")
          result.success(false)
        }
      }

      "isGooglePlayServicesAvailable" -> {
        try {
          val googleApi = GoogleApiAvailability.getInstance()
          val statusCode = googleApi.isGooglePlayServicesAvailable(mContext)
          Log.d(TAG, "isGooglePlayServicesAvailable ${statusCode}")
          // Only ConnectionResult.SUCCESS counts as available; statuses such as update-required
          // answer false.
          result.success(statusCode == ConnectionResult.SUCCESS)
        } catch (e: Exception) {
          e.printStackTrace()
          result.success(false)
        }
      }

      "getDeviceName" -> {
        // This setting can be absent, in which case Dart receives null.
        val deviceName = Settings.Global.getString(mContext.contentResolver, Settings.Global.DEVICE_NAME)
        result.success(deviceName)
      }

      // ==================== 电池优化 ====================
      "openBatteryIgnoreSettings" -> {
        // Prefers the activity so the settings screen opens in the app's task, and falls back to
        // the application context.
        val context = mActivity ?: mContext
        result.success(CommonUtil.openBatteryIgnoreSettings(context))
      }

      "isIgnoringBatteryOptimizations" -> {
        result.success(CommonUtil.isIgnoringBatteryOptimizations(mContext))
      }

      "requestIgnoreBatteryOptimizations" -> {
        val activity = mActivity
        // With an activity, the reply comes from IgnoreBatteryPermissionCallback. Without one, the
        // request is made directly and the answer is true whatever the user chooses.
        if (activity != null) {
          XXPermissions.with(activity as FragmentActivity)
            .permission(Permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .request(IgnoreBatteryPermissionCallback(result))
        } else {
          CommonUtil.requestIgnoreBatteryOptimizations(mContext)
          result.success(true)
        }
      }

      // ==================== 权限管理 ====================
      "requestManageExternalStoragePermission" -> {
        val activity = mActivity
        if (activity != null) {
          XXPermissions.with(activity as FragmentActivity)
            .permission(Permission.MANAGE_EXTERNAL_STORAGE)
            .request(ManageExternalStoragePermissionCallback(result))
        } else {
          // With no activity this answers 2, while the notification requests below answer false in
          // the same case.
          result.success(2)
        }
      }

      "hasManageExternalStoragePermission" -> {
        // Only checks the grant state, so it needs neither an activity nor a prompt.
        result.success(XXPermissions.isGranted(mContext, Permission.MANAGE_EXTERNAL_STORAGE))
      }

      "requestNotificationPermission" -> {
        val activity = mActivity
        if (activity != null) {
          XXPermissions.with(activity as FragmentActivity)
            .permission(Permission.POST_NOTIFICATIONS)
            .request(PostNotificationPermissionCallback(result))
        } else {
          result.success(false)
        }
      }

      "requestBindNotificationListenerPermission" -> {
        val activity = mActivity
        if (activity != null) {
          XXPermissions.with(activity as FragmentActivity)
            .permission(Permission.BIND_NOTIFICATION_LISTENER_SERVICE)
            .request(NotificationListenerPermissionCallback(result))
        } else {
          result.success(false)
        }
      }

      "requestReadExternalStoragePermission" -> {
        val activity = mActivity
        if (activity != null) {
          XXPermissions.with(activity as FragmentActivity)
            .permission(Permission.READ_EXTERNAL_STORAGE)
            .request(ReadExternalStoragePermissionCallback(result))
        } else {
          result.success(2)
        }
      }

      "hasReadExternalStoragePermission" -> {
        result.success(XXPermissions.isGranted(mContext, Permission.READ_EXTERNAL_STORAGE))
      }

      "requestMediaAudioPermission" -> {
        // The return inside run leaves onMethodCall itself once the reply of 2 is sent, so the
        // request below is skipped.
        val activity = mActivity ?: run {
          result.success(2)
          return
        }
        XXPermissions.with(activity as FragmentActivity)
          .permission(Permission.READ_MEDIA_AUDIO)
          .request(MediaAudioPermissionCallback(result))
      }

      "hasReadMediaAudioPermission" -> {
        result.success(XXPermissions.isGranted(mContext, Permission.READ_MEDIA_AUDIO))
      }

      "requestSendSMSPermission" -> {
        val activity = mActivity
        if (activity != null) {
          XXPermissions.with(activity as FragmentActivity)
            .permission(Permission.SEND_SMS)
            .request(SendSmsPermissionCallback(result))
        } else {
          result.success(2)
        }
      }

      "hasSendSMSPermission" -> {
        // Checks the grant through ContextCompat against the manifest permission rather than
        // through XXPermissions.
        result.success(ContextCompat.checkSelfPermission(mContext, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED)
      }

      "requestReadPhoneStatePermission" -> {
        val activity = mActivity
        if (activity != null) {
          XXPermissions.with(activity as FragmentActivity)
            .permission(Permission.READ_PHONE_STATE)
            .request(ReadPhoneStatePermissionCallback(result))
        } else {
          result.success(2)
        }
      }

      "hasReadPhoneStatePermission" -> {
        result.success(ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
      }

      "requestReadCallLogPermission" -> {
        val activity = mActivity
        if (activity != null) {
          XXPermissions.with(activity as FragmentActivity)
            .permission(Permission.READ_CALL_LOG)
            .request(ReadCallLogPermissionCallback(result))
        } else {
          result.success(2)
        }
      }

      "hasReadCallLogPermission" -> {
        result.success(ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED)
      }

      // ==================== 目录路径 ====================
      "getDCIMPath" -> {
        // Each directory branch only builds a path string; it does not check that the folder
        // exists or that the app may access it.
        result.success(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath)
      }

      "getDocumentsPath" -> {
        result.success(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).absolutePath)
      }

      "getDownloadsPath" -> {
        result.success(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath)
      }

      "getAlarmsPath" -> {
        result.success(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).absolutePath)
      }

      "getMoviesPath" -> {
        result.success(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).absolutePath)
      }

      "getMusicPath" -> {
        result.success(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).absolutePath)
      }

      "getNotificationsPath" -> {
        result.success(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).absolutePath)
      }

      "getPicturesPath" -> {
        result.success(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath)
      }

      "getPodcastsPath" -> {
        result.success(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).absolutePath)
      }

      "getRingtonesPath" -> {
        result.success(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).absolutePath)
      }

      // ==================== 音乐 ====================
      "getSystemMusicListFiles" -> {
        val activity = mActivity
        if (activity != null) {
          XXPermissions.with(activity as FragmentActivity)
            .permission(Permission.READ_MEDIA_AUDIO)
            .request(SystemMusicListCallback(result, this))
        } else {
          result.success(null)
        }
      }

      "getAllMusicFiles" -> {
        val activity = mActivity
        if (activity != null) {
          XXPermissions.with(activity as FragmentActivity)
            .permission(Permission.READ_MEDIA_AUDIO)
            .request(object : OnPermissionCallback {
              // Each grant opens a new coroutine scope. The scan runs on the IO dispatcher and the
              // reply is sent back on Main, because the Result is answered on the main thread.
              override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                LogUtil.getInstance(mContext).sendMessage("getAllMusicFiles_start")
                CoroutineScope(Dispatchers.Main).launch {
                  val files = withContext(Dispatchers.IO) {
                    MusicUtils.getAllMusicFiles(mContext)
                  }
                  result.success(files)
                }
              }

              // A denial answers null, just like the case with no activity.
              override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                result.success(null)
              }
            })
        } else {
          result.success(null)
        }
      }

      "getAllMusicFilesWithStatus" -> {
        val activity = mActivity
        if (activity != null) {
          XXPermissions.with(activity as FragmentActivity)
            .permission(Permission.READ_MEDIA_AUDIO)
            .request(AllMusicFilesWithStatusCallback(result, this))
        } else {
          // Without an activity this sends a map flagged as denied with an empty file list, so
          // Dart gets the same keys either way.
          result.success(mapOf(
            "permissionDenied" to true,
            "files" to emptyList<Any>()
          ))
        }
      }

      "resolveLocalMusicPath" -> {
        // A missing filePath becomes an empty string, while displayName and mimeType may stay
        // null. Any exception is logged through LogUtil and answers null.
        val filePath = call.argument<String>("filePath") ?: ""
        val displayName = call.argument<String>("displayName")
        val mimeType = call.argument<String>("mimeType")
        try {
          result.success(MusicUtils.resolveLocalMusicPath(mContext, filePath, displayName, mimeType))
        } catch (e: Exception) {
          LogUtil.getInstance(mContext).sendMessage("resolveLocalMusicPath failed: ${e.message}")
          result.success(null)
        }
      }

      "getMetadata" -> {
        // A missing filePath answers null.
        val path = call.argument<String>("filePath") ?: return result.success(null)
        result.success(MusicUtils.getMetadata(path, mContext))
      }

      // ==================== 厂商/ROM ====================
      "selfStartingSetting" -> {
        // Always answers true once the call returns, whether or not a settings screen was found.
        RomUtil.openStart(mContext)
        result.success(true)
      }

      "openVivoSubSettings" -> {
        RomUtil.openVivoSubSettings(mContext)
        result.success(true)
      }

      // ==================== SIM卡/运营商 ====================
      "hasSimCard" -> {
        // Every state except ABSENT counts as having a SIM, so unknown or locked states also
        // answer true.
        val manager = mContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        result.success(manager.simState != TelephonyManager.SIM_STATE_ABSENT)
      }

      "isChinaSim" -> {
        val manager = mContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // simOperator is the numeric operator code string; for example, "46001" passes the prefix
        // check, while "31026" or an empty string fails.
        val operator = manager.simOperator
        result.success(operator != null && operator.startsWith("460"))
      }

      // ==================== 其他工具方法 ====================
      "hideAppWindow" -> {
        // Reads the whole argument payload as one Boolean; a null payload throws at the !! before
        // anything is logged.
        val value = call.arguments<Boolean>()!!
        Log.w("lxk", "hideAppWindow_arguments==$value")
        CommonUtil.hideAppWindow(value, mContext)
        result.success(true)
      }

      "moveTaskBack" -> {
        Log.d(TAG, "moveTaskBack")
        // Launching the home screen puts the app in the background without finishing it. NEW_TASK
        // is needed because the intent starts from the application context.
        val launcherIntent = Intent()
        launcherIntent.action = Intent.ACTION_MAIN
        launcherIntent.addCategory(Intent.CATEGORY_HOME)
        launcherIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        mContext.startActivity(launcherIntent)
        result.success(true)
      }

      "testCrash" -> {
        // 在后台线程触发崩溃
        Thread {
          // The reply below is sent at once; the 100 ms sleep lets it reach Dart before the
          // out-of-bounds read throws on the background thread.
          Thread.sleep(100)
          val list = arrayOf<String>()
          val item = list[10] // 数组越界崩溃
        }.start()
        result.success("即将崩溃")
      }

      // ==================== 华为分享 ====================
      "huaweiShareFiles" -> {
        // paths is required, and a missing list throws at !!. mimeTypes, text and subject may each
        // be null.
        val paths = call.argument<List<String>>("paths")!!
        share.shareFiles(paths,
          call.argument<List<String>>("mimeTypes"),
          call.argument<String>("text"),
          call.argument<String>("subject"), true)
        result.success(true)
      }

      "huaweiShareIsAvailable" -> {
        // Answers true only when Share reports a non-null OEM chooser.
        result.success(share.availableOemChooser != null)
      }

      // ==================== 默认 ====================
      else -> {
        // Any name not listed above is reported to Dart as not implemented.
        result.notImplemented()
      }
    }
  }
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    Log.w(TAG, "onAttachedToActivity----")
    // From here on, the permission branches use the real request path instead of their fallback
    // replies.
    mActivity = binding.activity
  }

  /**
   * Treated as a full detach, so calls made while the activity is being recreated take the
   * no-activity branches.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    Log.w(TAG, "onDetachedFromActivityForConfigChanges----")
    onDetachedFromActivity()
  }
  /**
   * Reattaching just stores the new activity through the normal attach path.
   */
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    Log.w(TAG, "onDetachedFromActivityForConfigChanges----")
    onAttachedToActivity(binding)
  }
  override fun onDetachedFromActivity() {
    mActivity = null
    Log.w(TAG, "onDetachedFromActivity")
  }

  /**
   * Clears the channel's handler, and the static instance while it still points at this plugin.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    Log.w(TAG, "onDetachedFromEngine------")
    methodChannel.setMethodCallHandler(null)
    if (instanceCorePlugin === this) instanceCorePlugin = null
  }
}
