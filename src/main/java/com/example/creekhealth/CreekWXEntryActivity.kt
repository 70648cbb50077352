package com.example.creekhealth

import android.app.Activity
import android.os.Bundle

/** Receives WeChat's responses and hands them to the plugin's onResp. */
open class CreekWXEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CreekhealthPlugin.instance?.let { WXAPiHandler.wxApi?.handleIntent(intent, it) }
        finish()
    }
}
