/*
 * Application entry point: it stores the application context in a companion field and installs the
 * crash handler in every process. Only in the process whose name matches the fixed name does it
 * also clear a saved Flutter flag.
 */
package com.renvivel.app

import android.content.Context
import android.util.Log
import io.flutter.app.FlutterApplication

class MyApplication : FlutterApplication() {
    companion object {
        private const val TAG = "MyApplication"
        private var context: Context? = null
    }

    fun getContext(): Context? {
        return context
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        io.flutter.plugins.firebase.messaging.ContextHolder.setApplicationContext(applicationContext)
        // 初始化 CrashHandler
        CrashHandler.getInstance().init(this)

        if (isMainProcess()) {
            initMainProcess()
        }
    }

    private fun isMainProcess(): Boolean {
        val processName = ToolUtils.getCurrentProcessName(this)
        Log.e(TAG, "isMainProcess processName=$processName")
        return "com.belvevik.app" == processName
    }

    private fun initMainProcess() {
        Log.e(TAG, "initMainProcess")
        // This is the store used by Flutter's shared_preferences plugin, whose keys carry the
        // "flutter." prefix.
        val sharedPreferences = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
        // commit() writes synchronously, so the key is already removed before startup continues.
        sharedPreferences.edit().remove("flutter.enterFlutterActivity").commit()
    }
}
