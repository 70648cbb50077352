/*
 * Turns a PSPSleepSession into a Gson JSON object. The start and end times become text, the
 * heart-rate and epoch fields are copied as they are, and each epoch sleep stage becomes one
 * object in the epochSleepStages array.
 */
package com.philips.psp

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.philips.psp.Example.PSPSleepSession
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Locale

class FXCSleepSessionSerializer: JsonSerializer<PSPSleepSession> {
    override fun serialize(src: PSPSleepSession, typeOfSrc: Type,
    context: JsonSerializationContext): JsonElement {
        val json = JsonObject()

        // Created anew on each call so no formatter is shared between calls. Times use the JVM
        // default time zone, and the text carries no offset.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

        json.addProperty("sessionStart", formatter.format(src.sessionStart))
        json.addProperty("sessionEnd", formatter.format(src.sessionEnd))
        json.addProperty("sleepingHeartRateQuality", src.sleepingHeartRateQuality)
        json.addProperty("sleepingHeartRate", src.sleepingHeartRate)
        json.addProperty("epochLength", src.epochLength)
        json.addProperty("numberOfEpochs", src.numberOfEpochs)

        val stages = JsonArray()
        for (stage in src.epochSleepStages) {
            val stageObject = JsonObject()
            // The ordinal is the constant's declaration position, so reordering the enum changes
            // this number.
            stageObject.addProperty("quality", stage.sleepStageType.ordinal)
            stageObject.addProperty("sleepStageType", stage.sleepStageType.name)
            stages.add(stageObject)
        }

        json.add("epochSleepStages", stages)

        return json
    }
}
