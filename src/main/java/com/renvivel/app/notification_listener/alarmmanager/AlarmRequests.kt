package com.renvivel.app.notification_listener.alarmmanager

import org.json.JSONArray
import org.json.JSONObject

/** [id, alarmClock, allowWhileIdle, exact, wakeup, startMillis, rescheduleOnReboot, callbackHandle, params] */
class OneShotRequest(
    val id: Int, val alarmClock: Boolean, val allowWhileIdle: Boolean, val exact: Boolean, val wakeup: Boolean,
    val startMillis: Long, val rescheduleOnReboot: Boolean, val callbackHandle: Long, val params: JSONObject
) {
    companion object {
        @JvmStatic
        fun fromJson(json: JSONArray) = OneShotRequest(
            json.getInt(0), json.getBoolean(1), json.getBoolean(2), json.getBoolean(3), json.getBoolean(4),
            json.getLong(5), json.getBoolean(6), json.getLong(7), json.optJSONObject(8) ?: JSONObject()
        )
    }
}

/** [id, allowWhileIdle, exact, wakeup, startMillis, intervalMillis, rescheduleOnReboot, callbackHandle, params] */
class PeriodicRequest(
    val id: Int, val allowWhileIdle: Boolean, val exact: Boolean, val wakeup: Boolean, val startMillis: Long,
    val intervalMillis: Int, val rescheduleOnReboot: Boolean, val callbackHandle: Long, val params: JSONObject
) {
    companion object {
        @JvmStatic
        fun fromJson(json: JSONArray) = PeriodicRequest(
            json.getInt(0), json.getBoolean(1), json.getBoolean(2), json.getBoolean(3), json.getLong(4),
            json.getInt(5), json.getBoolean(6), json.getLong(7), json.optJSONObject(8) ?: JSONObject()
        )
    }
}
