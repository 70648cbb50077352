/*
 * Exposes a native sleep-analysis library to Flutter over a method channel named
 * "creek_sleep_algorithm". A call either passes the input records directly as a list of byte
 * arrays, or passes a file path whose contents ReadBinFile parses into such a list. Both routes go
 * through handleSleepData, which feeds every record to one FXC instance in order and collects a
 * sleep session each time the library reports an updated metric. It returns the sessions as a JSON
 * string built with FXCSleepSessionSerializer. The lateinit channel is assigned in
 * onAttachedToEngine, so that method must run before onDetachedFromEngine touches it.
 */
package com.philips.ips.vso

import android.os.Build
import android.util.Log
import androidx.annotation.NonNull
import com.google.gson.GsonBuilder
import com.philips.ips.vso.Example.FXCSleepSession
import com.philips.ips.vso.jniwrapper.FXC
import com.philips.ips.vso.jniwrapper.FXCException
import com.philips.ips.vso.util.ReadBinFile
import com.philips.ips.vso.util.ReadFile
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.Locale

/** CreekSleepAlgorithmPlugin */
class CreekSleepAlgorithmPlugin : FlutterPlugin, MethodCallHandler {
    // / The MethodChannel that will the communication between Flutter and native Android
    // /
    // / This local reference serves to register the plugin with the Flutter Engine and unregister it
    // / when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel

    /**
     * Builds the channel on the engine's binary messenger and registers this object as its
     * handler; the channel name must match the one used on the Dart side.
     */
    override fun onAttachedToEngine(
        @NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
    ) {
        channel = MethodChannel(flutterPluginBinding.getBinaryMessenger(), "creek_sleep_algorithm")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "getSleepUint8List" -> {
                // The raw arguments are taken as the input records themselves, one byte array per
                // item handed to the library.
                val data = call.arguments as List<ByteArray>
                val sessionList = handleSleepData(data)
                result.success(sessionList)
            }
            "getSleepData" -> {
                // argument returns null when the key is absent, which leads to the
                // INVALID_ARGUMENT branch below.
                val filePath: String? =
                        call.argument<String?>("filePath") // Get the file path from Flutter
                if (filePath != null) {
                    // This catch covers only opening the file (FileNotFoundException is an
                    // IOException). Parse failures are swallowed inside readInputData, which
                    // returns an empty list, so an unreadable file still yields success with "[]".
                    try {
                        val inputStream = FileInputStream(filePath)
                        val data = readInputData(inputStream)
                        val sessionList = handleSleepData(data)
                        result.success(sessionList)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        result.error("FILE_READ_ERROR", "Failed to read file", null)
                    }
                } else {
                    result.error("INVALID_ARGUMENT", "File path is required", null)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Runs the ReadBinFile parser over the stream and returns its collected records. If processing
     * throws IOException, the trace is printed and an empty list is returned instead of
     * propagating.
     */
    private fun readInputData(fileInputStream: InputStream?): MutableList<ByteArray> {
        val readFile: ReadFile = ReadBinFile(fileInputStream)
        try {
            readFile.process()
        } catch (ex: IOException) {
            ex.printStackTrace()
            return ArrayList()
        }
        return readFile.result
    }

    /**
     * For each record in order, calls setMetric, then process, then listUpdatedMetrics. When
     * anything was updated, it fetches the first updated metric and wraps it as a session. The
     * result is always a JSON array string: "[]" if no session was found or the FXC could not be
     * created.
     */
    private fun handleSleepData(byteInputData: List<ByteArray>): String {
        // Measuring required time for creation, ingesting the input data and determining the sleep
        // session.
        val startTime = System.currentTimeMillis()
        Log.w("handleSleepData", "Initializing FXC11111111111.")

        // Declared outside both try blocks, so sessions gathered before a failure are still
        // serialized and returned.
        val sleepSessionsList: MutableList<FXCSleepSession> = ArrayList()
        // Constructing a new instance
        try {
            // Call the wrapper
            val fxc = FXC(null)

            // Pull the version information
            val version: ByteArray = fxc.version

            // Print the version details
            Log.w(
                    "handleSleepData",
                    String.format(
                            Locale.getDefault(),
                            "\nFXC Created\nV%d.%d.%d.%s\n",
                            version[0].toInt(),
                            version[1].toInt(),
                            version[2].toInt(),
                            String(
                                    version.copyOfRange(3, version.size),
                                    Charsets.UTF_8
                            ) // Convert remaining bytes to string
                    )
            )
            // Any FXCException in the loop abandons the remaining records, but control still
            // reaches terminate below.
            try {
                // The required-metrics list is only logged here (its size and first entry) and
                // does not steer the loop.
                val requiredMetrics = fxc.listRequiredMetrics()

                Log.w(
                        "handleSleepData",
                        String.format(
                                Locale.getDefault(),
                                "\nRequired Input Data: %d (%x)",
                                requiredMetrics.size,
                                if (requiredMetrics.isNotEmpty()) requiredMetrics[0] else 0
                        )
                )

                // Iterate all input data items
                for (inputDataObject in byteInputData) {
                    fxc.setMetric(inputDataObject)

                    // Process
                    fxc.process()

                    // Get the updated metrics
                    val metrics = fxc.listUpdatedMetrics()

                    // Only the first updated metric is read per record; any further entries in the
                    // list are ignored.
                    if (metrics.isNotEmpty()) {
                        val sleepDetails = fxc.getMetric(metrics[0])

                        Log.w("handleSleepData", "\nFound sleep metric.")
                        val sleepSession = FXCSleepSession(sleepDetails)
                        sleepSessionsList.add(sleepSession)
                        Log.w(
                                "handleSleepData",
                                """
                                    
                                    Start/End ${sleepSession.sessionStart} ${sleepSession.sessionEnd}
                                    """.trimIndent()
                        )

                        Log.w(
                                "handleSleepData",
                                String.format(
                                        Locale.getDefault(),
                                        "\nRHR: %d\t%d",
                                        sleepSession.sleepingHeartRate,
                                        sleepSession.sleepingHeartRateQuality
                                )
                        )

                        val endTime = System.currentTimeMillis()
                        // Time elapsed since handleSleepData began, not since this record; for
                        // example, 1500 ms gives 1.5 s, so later sessions log cumulative times.
                        val totalTime = (endTime - startTime) / 1000.0f
                        Log.w(
                                "handleSleepData",
                                String.format(
                                        Locale.getDefault(),
                                        "\nFinished in %.6fs\n",
                                        totalTime
                                )
                        )

                        // Summarize the found epochs
                        if (sleepSession.numberOfEpochs > 0) {
                            // Runs only when numberOfEpochs is positive, because indexing [0] and
                            // calling last() on empty epoch data would throw.
                            Log.w(
                                    "handleSleepData",
                                    String.format(
                                            Locale.getDefault(),
                                            """
                            
                            Epochs: %d (First: %d, %s / Last: %d, %s)
                            """.trimIndent(),
                                            sleepSession.numberOfEpochs,
                                            sleepSession.epochSleepStages[0].quality,
                                            sleepSession.epochSleepStages[0].sleepStageType,
                                            sleepSession.epochSleepStages.last().quality,
                                            sleepSession.epochSleepStages.last().sleepStageType
                                    )
                            )
                        }
                    }
                }
            } catch (ex: FXCException) {
                // Logs the library's numeric error id alongside the message before the loop is
                // left.
                Log.e("processFxc", "processFxc: ", ex)
                Log.w(
                        "handleSleepData",
                        String.format(
                                Locale.getDefault(),
                                "\nCaught Exception: %d / %s",
                                (ex.id).toInt(),
                                ex.message
                        )
                )
            }

            // Perform the cleanup
            fxc.terminate()
        } catch (ex: FXCException) {
            // Catch errors during creation or termination
            Log.e("terminateFxc", "terminateFxc: ", ex)
        }
        // The registered adapter makes Gson use FXCSleepSessionSerializer for each list element,
        // so the output is an array of those objects.
        val gson =
                GsonBuilder()
                        .registerTypeAdapter(
                                FXCSleepSession::class.java,
                                FXCSleepSessionSerializer()
                        )
                        .create()
        return gson.toJson(sleepSessionsList)
    }

    /**
     * Clears the handler so the engine stops dispatching calls to this instance.
     */
    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
