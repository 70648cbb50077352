/*
 * Connects a Flutter method channel named "creekhealth" to Android features: opening a URL in a
 * browser, checking Google Play services, and launching WeChat mini programs through the WeChat
 * open SDK, with SDK responses and log lines pushed back to Dart. onAttachedToEngine creates the
 * channel and publishes the static instance. onAttachedToActivity supplies mContext, which most
 * handlers need, so the engine and then an activity must be attached before those calls arrive.
 * onMethodCall dispatches by method name, and onResp routes SDK callbacks to channel.invokeMethod.
 */
package com.example.creekhealth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.utils.ILog

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class CreekhealthPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, IWXAPIEventHandler {
    private lateinit var channel: MethodChannel
    private lateinit var mContext: Context
    /**
     * These four strings are the keys of the map that handleLaunchMiniProgramResponse sends to
     * Dart.
     */
    private val errStr = "errStr"
    private val errCode = "errCode"
    private val openId = "openId"
    private val type = "type"

    companion object {
        /**
         * Set when the engine attaches and cleared when it detaches, so other components can reach
         * the live plugin, for example to call onOAuthCodeReceived. It is null whenever no engine
         * is attached.
         */
        var instance: CreekhealthPlugin? = null
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        instance = this
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "creekhealth")
        channel.setMethodCallHandler(this)
    }

    /**
     * Every log level goes through the same logToFlutter path, so Dart receives no level
     * information.
     */
    private val weChatLogger = object : ILog {
        override fun d(tag: String, message: String) {
            logToFlutter(tag, message)
        }
        override fun i(tag: String, message: String) {
            logToFlutter(tag, message)
        }
        override fun e(tag: String, message: String) {
            logToFlutter(tag, message)
        }
        override fun v(tag: String, message: String) {
            logToFlutter(tag, message)
        }
        override fun w(tag: String, message: String) {
            logToFlutter(tag, message)
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when {
            call.method == "getPlatformVersion" ->
                result.success("Android ${Build.VERSION.RELEASE}")

            call.method == "creekOpenBrowser" -> {
                // A missing url argument becomes an empty string, which is parsed and launched
                // like any other value.
                val url = call.argument<String>("url") ?: ""
                val uri = Uri.parse(url)

                val knownCustomTabs = listOf(
                    "com.android.chrome",
                    "com.chrome.beta",
                    "com.chrome.dev",
                    "org.mozilla.firefox",
                    "org.mozilla.firefox_beta",
                    "com.microsoft.emmx",
                    "com.opera.browser",
                    "com.opera.mini.native"
                )

                val packageManager = mContext.packageManager

                // Picks the first package, in list order, whose getPackageInfo call succeeds; a
                // package that is not installed throws and counts as false. For example, if only
                // Firefox is installed, org.mozilla.firefox is chosen; if none are installed,
                // packageName is null and no package is set.
                val packageName = knownCustomTabs.firstOrNull {
                    try {
                        packageManager.getPackageInfo(it, 0)
                        true
                    } catch (e: Exception) {
                        false
                    }
                }

                val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                    // Allows launching from a non-activity context
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // Prefer the first installed browser from the list
                    packageName?.let {
                        setPackage(it)
                    }
                }

                // If the targeted package cannot handle the intent, startActivity throws and the
                // intent is sent again without a package, so the system resolves any handler. An
                // exception from this second attempt is not caught.
                try {
                    mContext.startActivity(intent)
                } catch (e: Exception) {
                    // Fallback if the .setPackage() fails
                    val fallback = Intent(Intent.ACTION_VIEW, uri).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    mContext.startActivity(fallback)
                }
                result.success(true)
            }

            call.method == "registerWechatApp" ->
                WXAPiHandler.registerApp(call, result, mContext, weChatLogger)

            call.method == "launchMiniProgram" ->
                launchMiniProgram(call, result)

            call.method == "bindingWechatDeviceWithSdk" ->
                bindingWechatDeviceWithSdk(call, result)

            // Returns true only when status equals ConnectionResult.SUCCESS; any other status,
            // such as a missing or outdated service, gives false.
            call.method == "isGooglePlayServicesAvailable" -> {
                try {
                    val googleAPI = GoogleApiAvailability.getInstance()
                    val status = googleAPI.isGooglePlayServicesAvailable(mContext)
                    result.success(status == ConnectionResult.SUCCESS)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // If the check fails for any reason, default to false
                    result.success(false)
                }
            }

            else ->
                result.notImplemented()
        }
    }


    /**
     * Builds a launch request from appid, path and miniProgramType; a missing type, or any value
     * other than 1 or 2, becomes 0. The result is the value returned by sendReq, or null when
     * WXAPiHandler.wxApi is null.
     */
    private fun launchMiniProgram(call: MethodCall, result: Result) {
        val req = WXLaunchMiniProgram.Req().apply {
            userName = call.argument<String>("appid")
            path = call.argument<String>("path") ?: ""
            miniprogramType = when (call.argument<Int>("miniProgramType") ?: 0) {
                1 -> 1
                2 -> 2
                else -> 0
            }
        }
        result.success(WXAPiHandler.wxApi?.sendReq(req))
    }

    /**
     * Builds the same request as launchMiniProgram, except that userName is a fixed string rather
     * than the appid argument.
     */
    private fun bindingWechatDeviceWithSdk(call: MethodCall, result: Result){
        val req = WXLaunchMiniProgram.Req().apply {
            userName = "YOUR_MINI_PROGRAM_ID"
            path = call.argument<String>("path") ?: ""
            miniprogramType = when (call.argument<Int>("miniProgramType") ?: 0) {
                1 -> 1
                2 -> 2
                else -> 0
            }
        }
        result.success(WXAPiHandler.wxApi?.sendReq(req))
    }

    /**
     * Sends the SDK response to Dart as onLaunchMiniProgramResponse, using the field-name keys
     * declared above. extMsg is added only when it is non-null.
     */
    private fun handleLaunchMiniProgramResponse(response: WXLaunchMiniProgram.Resp){
        val resultMap: MutableMap<String, Any?> = mutableMapOf(
            errStr to response.errStr,
            type to response.type,
            errCode to response.errCode,
            openId to response.openId
        )

        // Optionally include extended message if present
        response.extMsg?.let {
            resultMap["extMsg"] = it
        }
        channel.invokeMethod("onLaunchMiniProgramResponse", resultMap)
    }

    override fun onReq(req: BaseReq?) {}

    /**
     * Only mini program launch responses are forwarded; every other response type is ignored.
     */
    override fun onResp(response: BaseResp?) {
        if (response is WXLaunchMiniProgram.Resp) {
            handleLaunchMiniProgramResponse(response)
        }
    }

    /**
     * Pushes the code to Dart as onOauthCodeReceived. The channel must already exist, so the
     * engine must be attached first.
     */
    fun onOAuthCodeReceived(code: String) {
        channel.invokeMethod("onOauthCodeReceived", code)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        instance = null
    }

    /**
     * This is the only place mContext is set, and it holds the activity. A method call that uses
     * mContext before the first activity attach throws, because the lateinit property is still
     * uninitialized.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        mContext = binding.activity
    }

    /**
     * Sends "tag : message" to Dart under the detail key.
     */
    private fun logToFlutter(tag: String, message: String) {
        channel.invokeMethod("wechatLog", mapOf("detail" to "$tag : $message"))
    }

    /**
     * These lifecycle callbacks leave mContext and the channel unchanged.
     */
    override fun onDetachedFromActivityForConfigChanges() {}
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}
    override fun onDetachedFromActivity() {}
}
