package com.renvivel.app.notification_listener.alarmmanager

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.view.FlutterCallbackInformation
import org.json.JSONObject

/** Schedules the Dart alarm callbacks through AlarmManager; each alarm is keyed by its id. */
object AlarmManagerUtil {
    const val EXTRA_ID = "id"
    const val EXTRA_CALLBACK_HANDLE = "callbackHandle"
    const val EXTRA_PARAMS = "params"

    fun setOneShot(context: Context, request: OneShotRequest) {
        val alarmManager = (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val pending = pendingIntent(context, request.id, request.callbackHandle, request.params)
        val type = if (request.wakeup) AlarmManager.RTC_WAKEUP else AlarmManager.RTC
        when {
            request.alarmClock -> alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(request.startMillis, pending), pending)
            request.exact && request.allowWhileIdle -> alarmManager.setExactAndAllowWhileIdle(type, request.startMillis, pending)
            request.exact -> alarmManager.setExact(type, request.startMillis, pending)
            request.allowWhileIdle -> alarmManager.setAndAllowWhileIdle(type, request.startMillis, pending)
            else -> alarmManager.set(type, request.startMillis, pending)
        }
    }

    fun setPeriodic(context: Context, request: PeriodicRequest) {
        val alarmManager = (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val pending = pendingIntent(context, request.id, request.callbackHandle, request.params)
        val type = if (request.wakeup) AlarmManager.RTC_WAKEUP else AlarmManager.RTC
        if (request.exact) {
            alarmManager.setRepeating(type, request.startMillis, request.intervalMillis.toLong(), pending)
        } else {
            alarmManager.setInexactRepeating(type, request.startMillis, request.intervalMillis.toLong(), pending)
        }
    }

    fun cancel(context: Context, id: Int) {
        val intent = Intent(context, AlarmReceiver::class.java)
        val pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) ?: return
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending)
        pending.cancel()
    }

    private fun pendingIntent(context: Context, id: Int, callbackHandle: Long, params: JSONObject): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java)
            .putExtra(EXTRA_ID, id).putExtra(EXTRA_CALLBACK_HANDLE, callbackHandle).putExtra(EXTRA_PARAMS, params.toString())
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}

/**
 * Runs the alarm's Dart callback by its handle, on the cached engine while it runs no Dart yet, or
 * on a new background one (an engine already running Dart ignores a callback).
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val info = FlutterCallbackInformation.lookupCallbackInformation(intent.getLongExtra(AlarmManagerUtil.EXTRA_CALLBACK_HANDLE, 0)) ?: return
        val loader = FlutterInjector.instance().flutterLoader()
        loader.startInitialization(context)
        loader.ensureInitializationComplete(context, arrayOf())
        val engine = FlutterEngineCache.getInstance().get("flutter_engine_main")?.takeUnless { it.dartExecutor.isExecutingDart } ?: FlutterEngine(context)
        engine.dartExecutor.executeDartCallback(DartExecutor.DartCallback(context.assets, loader.findAppBundlePath(), info))
    }
}
