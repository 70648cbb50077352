package com.example.creekhealth

import android.content.Context
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.mm.opensdk.utils.ILog
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result

/** Holds the WeChat API registered for the app id that Dart passes. */
object WXAPiHandler {
    var wxApi: IWXAPI? = null
        private set

    /** Answers whether WeChat accepted the registration of appId; the SDK logs through log. */
    fun registerApp(call: MethodCall, result: Result, context: Context, log: ILog) {
        val appId = call.argument<String>("appId")
        val api = WXAPIFactory.createWXAPI(context.applicationContext, appId, true)
        api.setLogImpl(log)
        wxApi = api
        result.success(api.registerApp(appId))
    }
}
