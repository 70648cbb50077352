package com.belvevik.app.wxapi

import com.example.creekhealth.CreekWXEntryActivity

/** The entry activity WeChat looks up under the application id. */
class WXEntryActivity : CreekWXEntryActivity()
