/*
 * Writes a report as a positional JSON array, not an object: time, session, key, version,
 * impression id, mime type, then a nested array of each event's serialized form.
 */
package com.valsafen.android.internal.analytics

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * @exclude
 */
internal class AnalyticsReportSerializer : JsonSerializer<AnalyticsReport> {

    override fun serialize(src: AnalyticsReport, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        val report = JsonArray()
        report.add(src.reportingTime)
        report.add(src.sessionId)
        report.add(src.licenseKey)
        report.add(src.version)
        report.add(src.impressionId)
        report.add(src.mimeType);

        val events = JsonArray()
        // An empty event list still adds an empty nested array as the last element.
        src.events?.forEach { event: Event ->
            events.add(event.serialize())
        }
        report.add(events)

        return report
    }
}
