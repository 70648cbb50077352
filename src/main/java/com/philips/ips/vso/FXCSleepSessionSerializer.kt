/*
 * Turns an FXCSleepSession into the JSON object the Flutter side receives. The object holds the
 * start and end as "yyyy-MM-dd HH:mm:ss" strings, heart-rate values and quality, epoch length and
 * count, and an array of per-epoch quality and stage name. The plugin's Gson instance calls it
 * once per session.
 */
package com.philips.ips.vso

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.philips.ips.vso.Example.FXCSleepSession
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Locale

class FXCSleepSessionSerializer : JsonSerializer<FXCSleepSession> {
    override fun serialize(
        src: FXCSleepSession,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        val jsonObject = JsonObject()
        // Locale.US keeps the digits ASCII on any device. The time zone is the JVM default, so the
        // same instant prints differently on devices set to different zones.
        val dateFormat =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US) // Define your date format

        jsonObject.addProperty("sessionStart", dateFormat.format(src.sessionStart))
        jsonObject.addProperty("sessionEnd", dateFormat.format(src.sessionEnd))
        jsonObject.addProperty("sleepingHeartRateQuality", src.sleepingHeartRateQuality)
        jsonObject.addProperty("sleepingHeartRate", src.sleepingHeartRate)
        jsonObject.addProperty("epochLength", src.epochLength)
        jsonObject.addProperty("numberOfEpochs", src.numberOfEpochs)

        val stages = JsonArray()
        for (stage in src.epochSleepStages) {
            val stageJson = JsonObject()
            stageJson.addProperty("quality", stage.quality)
            // The stage type is written by its name string rather than an ordinal.
            stageJson.addProperty("sleepStageType", stage.sleepStageType.name)
            stages.add(stageJson)
        }
        jsonObject.add("epochSleepStages", stages)

        return jsonObject
    }
}
