/*
 * Bridges the Flutter method channel "notification_listener/method" to Android helpers for
 * notification-listener permission, media control, alarms and background services. Calls from Dart
 * are dispatched by name in onMethodCall, and most branches answer at once; opening the permission
 * screen instead keeps the Result in pendingResult and answers it later in onActivityResult.
 * Events flow the other way through sendEventToFlutter and sendMusicEventToFlutter, which the
 * companion's static sendEvent and sendMusicEvent reach through instanceNotificationMethodChannel.
 * Two callback handles in the "flutter_notification_cache" preferences link both directions: event
 * payloads carry the "callback_handler" value, and when Dart answers notImplemented the reply
 * objects use "callback_dispatch_handler" to run Dart code on the engine given to
 * setFlutterEngine.
 */
package com.obvero.channel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.provider.Settings
import android.util.Log
import com.renvivel.app.notification_listener.alarmmanager.AlarmManagerUtil
import com.renvivel.app.notification_listener.alarmmanager.OneShotRequest
import com.renvivel.app.notification_listener.alarmmanager.PeriodicRequest
import com.renvivel.app.notification_listener.keeplive.service.JobHandlerService
import com.renvivel.app.notification_listener.keeplive.service.LocalService
import com.obvero.LogUtilHandler
import com.obvero.data.NotificationEvent
import com.obvero.handle.NotificationHandle
import com.obvero.music.CreekMediaControllerUtils
import com.obvero.util.CommonUtil
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.FlutterCallbackInformation
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves as both the channel's call handler and an activity-result listener, so it must also be
 * registered with the activity binding for the permission flow to finish.
 */
class NotificationMethodChannel(
    messenger: BinaryMessenger,
    private val noticeServiceClassName: String,
    private val mContext: Context
) :
    MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {
    /**
     * Request code for the listener settings screen; onActivityResult handles only results
     * carrying this code and reports any other code as not its own.
     */
    private val requestCodeForNotifications = 1199
    /**
     * Used only by the notImplemented branches of the two reply objects; while it is null those
     * branches only log.
     */
    private var flutterEngine: FlutterEngine? = null
    /**
     * When this is null, openPermissionSettings cannot wait for a result and falls back to
     * CommonUtil, answering immediately.
     */
    private var mActivity: Activity? = null
    /**
     * In-memory copy of the "callback_handler" preference; 0 means not yet loaded, and the send
     * methods then reread the preference before building a payload.
     */
    private var callbackHandle: Long = 0
    /**
     * Time of the first notImplemented reply in a run, used by resultEvent to switch to the named
     * entrypoint after more than 30 seconds; success and error reset it to null.
     */
    private var firstNotImplementedDate: Date? = null
    /**
     * Result of a pending openPermissionSettings call, answered in onActivityResult once the user
     * leaves the settings screen.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Built before the init block because property initializers and init blocks run in textual
     * order, so the handler registration below always finds it set.
     */
    private var methodChannel = MethodChannel(messenger, "notification_listener/method")

    fun setActivity(activity: Activity?) {
        mActivity = activity
    }

    fun setFlutterEngine(engine: FlutterEngine?) {
        flutterEngine = engine
    }

    /**
     * Every call on the channel now goes to this object, and the static reference is overwritten,
     * so static sends target whichever instance was constructed last.
     */
    init {
        methodChannel.setMethodCallHandler(this)
        instanceNotificationMethodChannel = this
    }



    /**
     * Each branch must answer result exactly once; names that match no branch get notImplemented
     * so the Dart caller sees MissingPluginException.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.i(TAG, "attached engine ${call.method}")
        when (call.method) {

            "plugin.initialize" -> {
                // The argument must be a single number; converting through Number accepts both
                // Integer and Long, and a missing argument makes !! throw out of this handler.
                val handle = call.arguments<Number>()!!.toLong()
                initialize(mContext, handle)
                result.success(true)
            }
            "plugin.registerEventHandle" -> {
                // Stored as the handle placed first in every event payload; see
                // registerEventHandle.
                val handle = call.arguments<Number>()!!.toLong()
                registerEventHandle(mContext, handle)
                result.success(true)
            }
            "plugin.openPermissionSettings" -> {
                // With an activity, the answer is deferred: the settings screen is started for
                // result and onActivityResult later answers with the real permission state.
                if (mActivity != null) {
                    // An earlier call still waiting is answered now, so each call gets one answer.
                    pendingResult?.success(CommonUtil.isNotificationListenerEnabled(mContext))
                    pendingResult = result
                    println("NotificationMethodChannel.onMethodCall--openPermissionSettings=mActivity != null")
                    requestNotificationListenPermission()
                } else {
                    println("NotificationMethodChannel.onMethodCall--openPermissionSettings=mActivity == null")
                    // Clearing any older pending result stops a later onActivityResult from
                    // answering a call that was already answered by the fallback.
                    pendingResult = null
                    //无mActivity,尝试用其它方式打开
                    result.success(CommonUtil.openPermissionSettings(mContext))
                }

            }
            "plugin.startPlayMusic" -> {
                // This and the next three media branches answer true without checking whether the
                // media controller singleton acted.
                CreekMediaControllerUtils.getInstance().startPlayMusic()
                result.success(true)
            }
            "plugin.pauseMusic" -> {
                CreekMediaControllerUtils.getInstance().pauseMusic()
                result.success(true)
            }
            "plugin.previousSong" -> {
                CreekMediaControllerUtils.getInstance().previousSong()
                result.success(true)
            }
            "plugin.nextMusic" -> {
                CreekMediaControllerUtils.getInstance().nextSong()
                result.success(true)
            }
            "plugin.hasPermission" -> {
                // Answers the current permission state, so Dart can poll it without opening
                // settings.
                result.success(CommonUtil.isNotificationListenerEnabled(mContext))
            }
            "service.promoteToForeground" -> {
                Log.d("mqz", "call.promoteToForeground==")
                result.success(true)
            }
            "service.demoteToBackground" -> {
                Log.d(TAG, " demoteToBackground")
                result.success(true)
            }


            "service.isRemoteControllerToNull" -> {
                // Passes the media controller singleton's value through unchanged.
                val data = CreekMediaControllerUtils.getInstance().getActivityMediaSessionManagerState()
                result.success(data)
            }
            "service.registerRemoteController" -> {
                // initMediaSessionManager does nothing until listener permission is granted, yet
                // the reply is always true.
                initMediaSessionManager()
                result.success(true)
            }

            "Alarm.oneShotAt" -> {
                // The codec delivers a list, read as a JSONArray; because the catch covers parsing
                // and scheduling, the reply is true whether or not an alarm was set.
                val arguments = call.arguments
                try {
                    val request = OneShotRequest.fromJson(JSONArray(arguments as List<*>))
                    AlarmManagerUtil.setOneShot(mContext, request)
                } catch (e: Exception) {
                }
                result.success(true)
            }
            "Alarm.periodic" -> {
                // Two argument shapes are accepted: a JSONArray goes to PeriodicRequest.fromJson,
                // anything else is read as a list of eight positional values.
                val arguments = call.arguments
                Log.w("mqz", "arguments==$arguments")
                val args = call.arguments<ArrayList<*>>()
                Log.w("mqz", "arguments=args---=$args")
                if (arguments is JSONArray) {
                    val request = PeriodicRequest.fromJson(arguments)
                    AlarmManagerUtil.setPeriodic(mContext, request)
                } else {
                    // Positions are read as Int, Boolean, Boolean, Boolean, number, Int, Boolean,
                    // number, for example [3, true, false, true, 60000L, 2, false, 0L], with an
                    // empty JSONObject as the last field; a shorter list or a different boxed type
                    // throws, and nothing here catches it.
                    val id = args?.get(0) as Int
                    val request = PeriodicRequest(
                        id,
                        args!![1] as Boolean,
                        args[2] as Boolean,
                        args[3] as Boolean,
                        (args[4] as Number).toLong(),
                        args[5] as Int,
                        args[6] as Boolean,
                        (args[7] as Number).toLong(),
                        JSONObject()
                    )
                    AlarmManagerUtil.setPeriodic(mContext, request)
                }
                result.success(true)
            }
            "Alarm.cancel" -> {
                try {
                    // Only the first element is used as the alarm id; a null list, a non-Int id or
                    // a failing cancel all answer false instead of throwing.
                    val args = call.arguments<ArrayList<*>>()
                    val id = args?.get(0) as Int
                    AlarmManagerUtil.cancel(mContext, id)
                    result.success(true)
                } catch (e: Exception) {
                    result.success(false)
                }
            }

            "service.setHighVolume" -> {
                // Volume steps are delegated to the media controller singleton and always answered
                // with true.
                CreekMediaControllerUtils.getInstance().raiseVolume()
                result.success(true)
            }
            "service.setLowVolume" -> {
                CreekMediaControllerUtils.getInstance().lowerVolume()
                result.success(true)
            }
            "service.get_full_notification" -> {
                Log.d(TAG, "get_full_notification")
                result.success(true)
            }
            "service.getVolume" -> {
                result.success(CreekMediaControllerUtils.getInstance().getVolume())
            }
            "service.getMaxVolume" -> {
                result.success(CreekMediaControllerUtils.getInstance().getMaxVolume())
            }
            "service.getMusicInfo" -> {
                // Serialises the map to a JSON string, so {"title":"A"} becomes
                // "{\"title\":\"A\"}"; when no info exists Dart gets null rather than an empty
                // object.
                val map = CreekMediaControllerUtils.getInstance().getMusicInfoToMap()
                if (map != null) {
                    result.success(JSONObject(map).toString())
                } else {
                    result.success(null)
                }
            }
            "service.sendMusicInfo" -> {
                // Pushes the info back as a separate "music_event" call, so true here only means
                // the push was attempted; a null map sends nothing.
                val map = CreekMediaControllerUtils.getInstance().getMusicInfoToMap()
                if (map != null) {
                    sendMusicEventToFlutter(map)
                }
                result.success(true)
            }
            "plugin.setVolume" -> {
                try {
                    // The argument must be a Double such as 0.5; a null argument answers false and
                    // the elvis return leaves onMethodCall, because success returns Unit.
                    val vol = call.arguments<Double>() ?: return result.success(false)
                    result.success(CreekMediaControllerUtils.getInstance().setVolume(vol))
                } catch (e: Exception) {
                    Log.e(TAG, "setVolume failed: ${e.message}")
                    result.success(false)
                }
            }
            "service.initialized" -> {
                Log.d("mqz", "service.initialized")
                result.success(true)
            }
            "service.send_input" -> {
                // Arguments are [String, Int, Map] in that order, and NotificationHandle's return
                // value is passed back as the reply.
                val args = call.arguments<ArrayList<*>>()!!
                result.success(
                    NotificationHandle.getInstance(mContext)
                        .sendNotificationInput(args[0] as String, args[1] as Int, args[2] as Map<*,*>)
                )
            }
            "service.send_input_uid" -> {
                // Arguments are two Strings, passed through in order.
                val args = call.arguments<ArrayList<*>>()!!
                result.success(
                    NotificationHandle.getInstance(mContext).sendNotificationInputForUid(
                        args[0] as String, args[1] as String
                    )
                )
            }
            "service.tap" -> {
                // Only the first String argument is used.
                val args = call.arguments<ArrayList<*>>()!!
                result.success(
                    NotificationHandle.getInstance(mContext)
                        .tapNotification(args[0] as String)
                )
            }
            "service.tap_action" -> {
                // Arguments are [String, Int], and both must be non-null.
                val args = call.arguments<ArrayList<*>>()!!
                result.success(
                    NotificationHandle.getInstance(mContext).tapNotificationAction(
                        args[0]!! as String, args[1]!! as Int,
                    )
                )
            }
            "plugin.startService" -> {
                try {
                    // Exceptions from starting the listener service turn into a false reply rather
                    // than a channel error.
                    val started = CommonUtil.startNotificationService(mContext, noticeServiceClassName)
                    result.success(started)
                } catch (e: Exception) {
                    Log.e(TAG, "startService failed: ${e.message}")
                    result.success(false)
                }
            }
            "plugin.startServiceTest" -> {
                result.success(true)
            }
            "plugin.stopService" -> {
                try {
                    // Reports true even when the service was not running, because the helper then
                    // returns without doing anything.
                    stopNotificationsHandlerService(mContext)
                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "stopService failed: ${e.message}")
                    result.success(false)
                }
            }
            "plugin.isServiceRunning" -> {
                // Checked by the class name passed to the constructor.
                result.success(CommonUtil.isServiceRunning(mContext, noticeServiceClassName))
            }
            "plugin.internalStartJobHandlerService" -> {
                try {
                    // Starts LocalService through the companion helper; failures logged there
                    // still lead to a true reply, since they are caught inside it.
                    startJobHandlerService(mContext)
                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "internalStartJobHandlerService failed: ${e.message}")
                    result.success(false)
                }
            }
            "plugin.isJobServiceRunning" -> {
                // Looks up the LocalService that internalStartJobHandlerService starts.
                result.success(CommonUtil.isServiceRunning(mContext, LocalService::class.java))
            }
           else -> {
                result.notImplemented()
           }
        }
    }
    /**
     * Returning true claims the result so Flutter stops offering it to other listeners; other
     * request codes return false and are left for them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        //当用户从设置页返回时,动态更新
        if (requestCode == requestCodeForNotifications) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // OK and CANCELED are treated alike: the media session is set up again and the
                    // reply is the actual permission state, not the result code.
                    initMediaSessionManager()
                    if (pendingResult != null) {
                        pendingResult!!.success(CommonUtil.isNotificationListenerEnabled(mContext))
                    }
                }
                Activity.RESULT_CANCELED -> {
                    initMediaSessionManager()
                    if (pendingResult != null) {
                        pendingResult!!.success(CommonUtil.isNotificationListenerEnabled(mContext))
                    }
                }
                else -> {
                    // Any other result code answers false without checking the permission.
                    if (pendingResult != null) {
                        pendingResult!!.success(false)
                    }
                }
            }
            pendingResult = null
            return true
        }
        return false
    }

    /**
     * Needs listener permission, so it runs only when CommonUtil reports the listener enabled;
     * exceptions are printed and never reach a caller.
     */
    private  fun initMediaSessionManager() {
        try {
            if (CommonUtil.isNotificationListenerEnabled(mContext)) {
                val audioManager =
                    mContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                CreekMediaControllerUtils.getInstance().initMediaSessionManager(
                    mContext,
                    audioManager, noticeServiceClassName
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stopping is requested by sending the service an Intent with action "SHUTDOWN" through
     * startService, so the service itself must handle that action; if the service is not running
     * nothing is sent.
     */
    private fun stopNotificationsHandlerService(context: Context) {
        if (!CommonUtil.isServiceRunning(context, noticeServiceClassName)) return
        val intent = Intent()
        intent.setClassName(context, noticeServiceClassName)
        intent.action = "SHUTDOWN"
        context.startService(intent)
    }

    /**
     * Kept both in memory and in preferences, so after a process restart sendEventToFlutter can
     * reload the handle while the field is still 0.
     */
    private fun registerEventHandle(context: Context, callbackHandle: Long) {
        this.callbackHandle = callbackHandle
        val prefs = context.getSharedPreferences("flutter_notification_cache", Context.MODE_PRIVATE)
        prefs.edit().putLong("callback_handler", callbackHandle).apply()
    }


    /**
     * Only written to preferences under "callback_dispatch_handler"; the notImplemented branches
     * read it back each time they run.
     */
    private fun initialize(context: Context, callbackHandle: Long) {
        Log.d(TAG, "plugin init: install callback and notify the service flutter engine changed")
        val prefs =
            context.getSharedPreferences("flutter_notification_cache", Context.MODE_PRIVATE)
        prefs.edit().putLong("callback_dispatch_handler", callbackHandle)
            .apply()

    }

    /**
     * Reply handler for every sendEventToFlutter call; success and error clear firstNotImplementedDate, so
     * any answer from Dart ends the 30-second timing run.
     */
    private var resultEvent: MethodChannel.Result? = object : MethodChannel.Result {
        override fun success(result: Any?) {
            // 在这里处理call方法成功的结果
            firstNotImplementedDate = null
            LogUtilHandler.getInstance(mContext)
                .sendMessage("mqz_NotificationMethodChannel", "sendEvent-evt.data---call success" + result)
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            // 在这里处理call方法失败的结果
            firstNotImplementedDate = null
            LogUtilHandler.getInstance(mContext)
                .sendMessage(
                    "mqz_NotificationMethodChannel",
                    "sendEvent-evt.data---call fail?:errorCode_" + errorCode + "--errorMessage:-" + errorMessage + "---errorDetails:" + errorDetails
                )

        }

        override fun notImplemented() {
            // 在这里处理call方法为被实现方法的结果
            LogUtilHandler.getInstance(mContext)
                .sendMessage("mqz_NotificationMethodChannel", "sendEvent-evt.data---notImplemented:flutter没有对应的实现方法")
            // Without an engine there is nothing to run Dart code on, so the reply is only logged.
            if (flutterEngine == null) {
                println("NotificationMethodChannel.notImplemented-methodChannel == null || flutterEngine == null")
            } else {
                val prefs = mContext.getSharedPreferences("flutter_notification_cache", Context.MODE_PRIVATE)
                val callbackHandle = prefs.getLong("callback_dispatch_handler", 0)
                // Zero is the preference default, meaning initialize never stored a dispatch
                // handle.
                if (callbackHandle != 0L) {
                    Log.d(TAG, "try to find callback: $callbackHandle")

                    // The first notImplemented in a run records the time and reruns the callback;
                    // later ones rerun it until more than 30 seconds have passed, then the named
                    // entrypoint runs and the timer resets, e.g. first at 0 s stores 0, one at 45
                    // s gives 45 > 30 and clears it, and one at 50 s starts a new run.
                    val currentDate = Date()
                    var callBackDispatcher = false
                    //在一段时间后,再刷新一次
                    if (firstNotImplementedDate != null) {
                        // Integer division truncates, so 30.9 seconds counts as 30 and does not
                        // yet pass the check.
                        var seconds = (currentDate.time - firstNotImplementedDate!!.time) / 1000
                        if (seconds > 30) {
                            callBackDispatcher = true
                            firstNotImplementedDate = null
                        }
                    } else {
                        firstNotImplementedDate = currentDate
                    }
                    // Resolves the stored handle into the Dart library path and function name it
                    // was created from.
                    val callbackInfo =
                        FlutterCallbackInformation.lookupCallbackInformation(callbackHandle)
                    val flutterCallback = DartExecutor.DartCallback(
                        mContext.assets,
                        FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                        callbackInfo
                    )
                    // Makes sure the Flutter loader has finished initialising, then runs the
                    // top-level Dart function named "callBackDispatcher" from the callback's
                    // library, so the Dart side must define a function with that exact name.
                    if (callBackDispatcher) {
                        FlutterInjector.instance().flutterLoader().startInitialization(mContext);
                        FlutterInjector.instance().flutterLoader()
                            .ensureInitializationComplete(mContext, arrayOf<String>())
                        val entrypoint = DartExecutor.DartEntrypoint(
                            flutterCallback.pathToBundle,
                            flutterCallback.callbackHandle.callbackLibraryPath,
                            "callBackDispatcher"
                        )
                        flutterEngine!!.dartExecutor.executeDartEntrypoint(entrypoint)
                    } else {
                        // Runs the registered callback function itself on the existing engine.
                        flutterEngine!!.dartExecutor.executeDartCallback(flutterCallback)
                    }
                } else {
                    Log.e(TAG, "Fatal: no callback register")
                }


            }
        }
    }
    /**
     * Holds the last map passed to sendMusicEventToFlutter.
     */
    private var mapMusicTemp = HashMap<String, Any>();
    /**
     * Reply handler for music events; unlike resultEvent it keeps no timing state, and its
     * notImplemented always reruns the dispatch callback.
     */
    private var resultMusicEvent: MethodChannel.Result? = object : MethodChannel.Result {
        override fun success(result: Any?) {
            // 在这里处理call方法成功的结果
            LogUtilHandler.getInstance(mContext)
                .sendMessage("mqz_NotificationMethodChannel", "sendEvent-evt.data---call success" + result)



        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            LogUtilHandler.getInstance(mContext)
                .sendMessage(
                    "mqz_NotificationMethodChannel",
                    "sendEvent-evt.data---call fail?:errorCode_" + errorCode + "--errorMessage:-" + errorMessage + "---errorDetails:" + errorDetails
                )



        }

        override fun notImplemented() {
            // 在这里处理call方法为被实现方法的结果
            LogUtilHandler.getInstance(mContext)
                .sendMessage("mqz_NotificationMethodChannel", "sendEvent-evt.data---notImplemented:flutter没有对应的实现方法")

            // Same recovery as resultEvent, except that it never switches to the named entrypoint.
            if (flutterEngine != null) {
                val prefs = mContext.getSharedPreferences("flutter_notification_cache", Context.MODE_PRIVATE)
                val callbackHandle = prefs.getLong("callback_dispatch_handler", 0)
                if (callbackHandle != 0L) {
                    Log.d(TAG, "try to find callback: $callbackHandle")
                    val callbackInfo =
                        FlutterCallbackInformation.lookupCallbackInformation(callbackHandle)
                    val flutterCallback = DartExecutor.DartCallback(
                        mContext.assets,
                        FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                        callbackInfo
                    )
                    flutterEngine!!.dartExecutor.executeDartCallback(flutterCallback)
                } else {
                    Log.e(TAG, "Fatal: no callback register")
                }
            }
        }
    }

    /**
     * Sends "music_event" with payload [handle, map]; replies go to resultMusicEvent, and
     * exceptions thrown by invokeMethod are only printed.
     */
    private fun sendMusicEventToFlutter(map :HashMap<String, Any>) {
        Log.d(TAG, "send sendMusicEvent---Music-- event: ${map}")
        // Reloads the handle only while it is still 0; if no handle was ever registered, the
        // payload carries 0.
        if (callbackHandle == 0L) {
            val prefs = mContext.getSharedPreferences("flutter_notification_cache", Context.MODE_PRIVATE)
            callbackHandle = prefs.getLong("callback_handler", 0)
        }
        mapMusicTemp = map;
        LogUtilHandler.getInstance(mContext)
            .sendMessage("mqz_NotificationMethodChannel", "发送音乐内容--" + map)

        try {
            methodChannel.invokeMethod(
                "music_event",
                listOf(callbackHandle, map)
                ,
                resultMusicEvent
            )

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The method name chosen by the caller becomes the channel method name; only "sink_event"
     * carries the event data, and every other name sends [handle, null].
     */
    fun sendEventToFlutter(evt: NotificationEvent?, method: String) {
        Log.d(TAG, "send notification event: ${evt?.data.toString()}")
        if (callbackHandle == 0L) {
            val prefs = mContext.getSharedPreferences("flutter_notification_cache", Context.MODE_PRIVATE)
            callbackHandle = prefs.getLong("callback_handler", 0)
        }
        try {
            val dataToSend = if (method == "sink_event") {
                // The payload keeps the full data; the package name and masked text below are used
                // only for logging.
                val data = listOf(callbackHandle, evt?.data)
                var packName = ""
                var text = ""
                if (evt?.data != null) {
                    // A missing key or missing data leaves the package name empty.
                    packName = (evt.data["package_name"] ?: "").toString()
                    val text1 = evt.data["text"] ?: ""
                    val bigText1 = evt.data["bigText"] ?: ""
                    // The longer of text and bigText is logged, measured after trimming but kept
                    // untrimmed; for example text "Hi" and bigText "Hello there" selects "Hello
                    // there".
                    text = if(bigText1.toString().trim().length > text1.toString().trim().length) {
                        bigText1.toString()
                    } else {
                        text1.toString()
                    }
                }
                // only the first characters of the text are logged
                if (text.length > 5) {
                    // "Hello there" is logged as "Hello******"; text of five characters or fewer
                    // is logged unchanged.
                    text = "${text.substring(0, 5)}******"
                }
                Log.w(TAG,"${method}- sendData--${text}")
                LogUtilHandler.getInstance(mContext)
                    .sendMessage(
                        "mqz_NotificationMethodChannel",
                        "${method}- sendData-packName:${packName},text:${text}"
                    )
                data
            } else {
                // Non-sink events send only the handle, so Dart can tell them apart by method name
                // alone.
                val data = listOf(callbackHandle, null)
                Log.w(TAG,"send${method}--")
                LogUtilHandler.getInstance(mContext)
                    .sendMessage("mqz_NotificationMethodChannel",
                        "send${method}--")
                data
            }
            // Replies arrive in resultEvent, whose notImplemented branch can restart Dart code on
            // the engine.
            methodChannel.invokeMethod(method, dataToSend, resultEvent)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtilHandler.getInstance(mContext)
                .sendMessage(
                    "mqz_NotificationMethodChannel",
                    "Exception---sendEvent-" + e
                )
        }
    }

    /**
     * Opens the system listener settings screen; the result comes back to onActivityResult under
     * requestCodeForNotifications, and a null activity starts nothing.
     */
    private fun requestNotificationListenPermission() {
        mActivity?.startActivityForResult(
            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
            requestCodeForNotifications
        )
    }

    companion object {
        @JvmStatic
        var instanceNotificationMethodChannel: NotificationMethodChannel? = null

        /**
         * Starts the job handler service.
         *
         * @param context the application context.
         */
        private fun startJobHandlerService(context: Context) {
            // Starts LocalService only when it is not already running, first as a foreground
            // service and, if that throws, as a plain service; a service started as foreground
            // must call startForeground itself, as the platform requires.
            JobHandlerService.schedule(context)
            if (!CommonUtil.isServiceRunning(context, LocalService::class.java)) {
                try {
                    val intentLocalService = Intent(context, LocalService::class.java)
                    Log.i(TAG, "start intentLocalService foreground (safe)")
                    context.startForegroundService(intentLocalService)
                } catch (e: Exception) {
                    Log.w(TAG, "startForegroundService failed: ${e.message}; fallback to startService")
                    // fallback 非前台启动
                    try {
                        context.startService(Intent(context, LocalService::class.java))
                    } catch (e: Exception) {
                        Log.e(TAG, "startService fallback failed: ${e.message}")
                        return
                    }
                }
            }
        }

        const val TAG = "mqz_NotificationMethodChannel"

        /**
         * Static entry point for code without a channel reference; with no instance the event is
         * logged and dropped, not queued.
         */
        fun sendEvent(evt: NotificationEvent?, method: String, context: Context) {
            if (instanceNotificationMethodChannel == null) {
                Log.w(TAG, "sendEvent:instanceNotificationMethodChannel ==null--${method}")
                LogUtilHandler.getInstance(context)
                    .sendMessage(
                        "mqz_NotificationMethodChannel",
                        "sendEvent:instanceNotificationMethodChannel ==null--${method}"
                    )
            } else {
                instanceNotificationMethodChannel?.sendEventToFlutter(evt, method)
            }

        }

        /**
         * The context is used only for logging when no instance exists, so a null context means
         * the event is dropped without a log entry.
         */
        fun sendMusicEvent(map: HashMap<String, Any>,context: Context?) {
            if (instanceNotificationMethodChannel == null) {
                if (context != null) {
                    LogUtilHandler.getInstance(context)
                        .sendMessage("mqz_NotificationMethodChannel", "sendMusicEvent:instanceListenerServicePlugin ==null")
                }
            } else {
                instanceNotificationMethodChannel?.sendMusicEventToFlutter(map)
            }

        }

    }

}
