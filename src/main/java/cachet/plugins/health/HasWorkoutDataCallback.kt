/*
 * Turns a Google Fit read into a Flutter answer: true if any returned data set holds at least one
 * point.
 */
package cachet.plugins.health

import com.google.android.gms.fitness.result.DataReadResponse

import io.flutter.plugin.common.MethodChannel

class HasWorkoutDataCallback(private val result: MethodChannel.Result) : Function1<DataReadResponse, Unit> {
    override fun invoke(response: DataReadResponse) {
        val dataSets = response.dataSets
        // With no data sets at all, any yields false.
        val hasData = dataSets.any { it.dataPoints.isNotEmpty() }
        result.success(hasData)
    }
}
