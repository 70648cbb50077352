/*
 * Asks Health Connect whether any exercise session record falls within the given time range and
 * sends the answer to Flutter as a boolean, or an error if the read fails.
 */
package cachet.plugins.health

import android.util.Log

import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter

import io.flutter.plugin.common.MethodChannel

import java.time.Instant

suspend fun hasWorkoutDataHC(
    plugin: HealthPlugin,
    startInstant: Instant,
    endInstant: Instant,
    result: MethodChannel.Result
) {
    try {
        val timeRangeFilter = TimeRangeFilter.between(startInstant, endInstant)
        val request = ReadRecordsRequest(
            recordType = ExerciseSessionRecord::class,
            timeRangeFilter = timeRangeFilter
        )
        
        // As a suspend call this must run inside a coroutine; any exception it throws reaches the
        // catch below, so the result is answered exactly once.
        val response = plugin.healthConnectClient.readRecords(request)
        val hasData = response.records.isNotEmpty()
        
        result.success(hasData)
    } catch (e: Exception) {
        Log.e("FLUTTER_HEALTH", "查询Health Connect workout数据失败: ${e.message}")
        // A failed read answers an error, so the caller can tell it apart from a range with no
        // workouts.
        result.error("FLUTTER_HEALTH", e.message, null)
    }
}
