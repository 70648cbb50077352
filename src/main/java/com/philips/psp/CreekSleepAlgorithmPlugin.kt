/*
 * Exposes a Flutter method channel that answers a platform-version query and runs a native PSP
 * engine over a list of byte blocks, returning the resulting sleep sessions as a JSON string.
 * onAttachedToEngine registers the channel and onMethodCall dispatches by method name.
 * handleSleepData feeds blocks whenever the engine lists the private-data id as required, runs
 * process, and collects sessions from the updated metrics. The outputMetrics array is shared by
 * the enable and disable calls inside that loop.
 */
package com.philips.psp

import android.util.Log
import com.google.gson.GsonBuilder
import com.philips.psp.Example.PSPSleepSession
import com.philips.psp.jniwrapper.PSP
import com.philips.psp.jniwrapper.PSPException
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.Locale

private const val TAG = "handleSleepData"
class CreekSleepAlgorithmPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that handles the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached
  private lateinit var channel : MethodChannel
  val psp_Metric_Id_PrivateData : Byte = 0x2F
  val psp_Metric_Id_SleepSession: Byte = 0x30
  /**
   * Holds only the sleep session id; the same array is passed to both enableMetrics and
   * disableMetrics.
   */
  var outputMetrics : ByteArray = byteArrayOf(psp_Metric_Id_SleepSession)

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "creek_sleep_algorithm")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${android.os.Build.VERSION.RELEASE}")
    }else if(call.method == "getSleepUint8List"){
      // The caller must send a list of byte arrays; each element is fed to the engine as one
      // block, in list order.
      val listData: List<ByteArray> = call.arguments as List<ByteArray>
      result.success(handleSleepData(listData))
    } else {
      result.notImplemented()
    }
  }

  private fun handleSleepData(byteInputData: List<ByteArray>):String{
    val startTime = System.currentTimeMillis()
    var moreDataRequested = false  // If set to true this indicates that the PSP engine has more data requests from you in order to finish analysis
    var sdsDataInputIndex = 0 // This index is used to get the next data block from the input list to be processed
    Log.w(TAG, "Initializing psp")
    val sessions = mutableListOf<PSPSleepSession>()
    // A fresh engine is built on every call, so no engine state carries over between channel
    // calls.
    val psp = PSP(null) // Creates an instance of the PSP Engine
    try {
      val sdsDataInputLength = byteInputData.size
      // Enable the sleep session output metric when there is input data
      if (sdsDataInputLength > 0) {
        // enabling metric.
        psp.enableMetrics(outputMetrics)
        // With empty input this flag stays false, the loop never runs, and the result is the JSON
        // of an empty list.
        moreDataRequested = true
      }
      while (moreDataRequested) {
        moreDataRequested = false
        // Check if some "Required Metrics" are to be filled
        val requiredMetrics = psp.listRequiredMetrics()
        for (logicalMetricId in requiredMetrics) {
          when (logicalMetricId) {
            psp_Metric_Id_PrivateData -> {
              if (sdsDataInputIndex < sdsDataInputLength) {
                // Feed the next input data block.
                psp.setMetric(byteInputData[sdsDataInputIndex++])
                moreDataRequested = true
              } else {
                // Once every block has been fed, a further request for private data switches the
                // session output off.
                psp.disableMetrics(outputMetrics)
              }
            }
            else -> Log.w(TAG, String.format(Locale.getDefault(),"\nUnknown Required metric: %02X ", logicalMetricId))
          }
          // Keeps the loop going while blocks remain, even on a pass where the engine asked for
          // nothing.
          if (sdsDataInputIndex < sdsDataInputLength) {
            moreDataRequested = true
          }
        }

        // Performs the analysis
        psp.process()

        // Check if some "Updated Metrics" have been changed
        val updatedMetrics = psp.listUpdatedMetrics()
        for (outputId in updatedMetrics) {
          when (outputId) {
            psp_Metric_Id_SleepSession -> {
              // Get the metric's data
              val newSession = psp.getMetric(outputId)
              val currentSession  = PSPSleepSession(newSession)
              val endTime = System.currentTimeMillis()
              Log.w(TAG,String.format(Locale.getDefault(),"\nFinished in %.6fs\n", ((endTime-startTime) / 1000.0).toFloat()))
              // A session with the same start as the last collected one replaces it, so repeated
              // updates yield one entry; for example, starts A, A, B give the second A followed by
              // B. Only the last entry is compared.
              if (sessions.size >= 1 && currentSession.sessionStart.compareTo(sessions[sessions.size - 1].sessionStart) == 0) {
                sessions.removeAt(sessions.size - 1)
              }
              sessions.add(currentSession)
            }
            else -> Log.w(TAG, String.format(Locale.getDefault(),"\nUnknown Updated metric: %02X ", outputId))
          }
        }
        if (sdsDataInputIndex < sdsDataInputLength) {
          moreDataRequested = true
        }
        // After the input runs out, looping goes on while the engine still lists required or
        // updated metrics, and ends on the first pass where both lists are empty.
        if (!moreDataRequested) {
          if (requiredMetrics.isNotEmpty()) moreDataRequested = true
          else if (updatedMetrics.isNotEmpty()) moreDataRequested = true
        }
      }
    } catch (e: PSPException) {
      // An engine exception ends processing, but sessions collected up to that point are still
      // serialized below.
      Log.w(TAG,e.toString())
    }
    // FXCSleepSessionSerializer determines the JSON form of each session.
    val gsonBuilder = GsonBuilder().registerTypeAdapter(PSPSleepSession::class.java,FXCSleepSessionSerializer()).create()
    return gsonBuilder.toJson(sessions)

  }
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the handler stops further channel calls from reaching this plugin.
    channel.setMethodCallHandler(null)
  }
}
