package com.obvero

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The notification library's logger: each message goes to logcat and is appended, with its time
 * and tag, to one file per day, files/notification_log/log-<yyyy-MM-dd>.log.
 */
class LogUtilHandler private constructor(context: Context) {
    private val logDir = File(context.filesDir, "notification_log")

    fun sendMessage(tag: String, message: String) {
        Log.d(tag, message)
        synchronized(this) {
            try {
                logDir.mkdirs()
                val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
                File(logDir, "log-$day.log").appendText("$time $tag: $message\n")
            } catch (e: Exception) {
                Log.e("LogUtilHandler", "write failed: $e")
            }
        }
    }

    companion object {
        @Volatile
        private var instance: LogUtilHandler? = null

        @JvmStatic
        fun getInstance(context: Context): LogUtilHandler =
            instance ?: synchronized(this) {
                instance ?: LogUtilHandler(context.applicationContext ?: context).also { instance = it }
            }
    }
}
