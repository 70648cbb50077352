/*
 * Pulls the "code" query parameter from the Uri that launched this activity, passes it to the
 * plugin's shared instance if one exists, prints the outcome, and closes.
 */
package com.example.creekhealth

import android.app.Activity
import android.os.Bundle

class CreekHealthWebActivity : Activity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = intent?.data
        if (data != null) {
            // 获取到的 data 可以是 Uri 类型
            val code = data.getQueryParameter("code")
            if (code != null) {
                CreekhealthPlugin.instance?.onOAuthCodeReceived(code)
                println("Authorization code received")
            } else {
                println("No code parameter found in the callback URL")
            }
        } else {
            println("No data found in the Intent")
        }

        // Runs on every branch, so the activity always closes after handling the Uri.
        finish()
    }
}
