package com.example.creekhealth

import android.content.Context
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result

/** Holds the WeChat API registered for the app id that Dart passes. */
object WXAPiHandler {
    var wxApi: IWXAPI? = null
        private set

    /** Answers whether WeChat accepted the registration of appId. */
    fun registerApp(call: MethodCall, result: Result, context: Context) {
        val appId = call.argument<String>("appId")
        val api = WXAPIFactory.createWXAPI(context.applicationContext, appId, true)
        wxApi = api
        result.success(api.registerApp(appId))
    }
}
