/*
 * Holds the fields of one analytics report and turns them into a JSON string. The first serialize
 * call registers the custom report serializer with the shared Gson provider, and every call then
 * stringifies the report through JsonUtils.
 */
package com.valsafen.android.internal.analytics

import com.valsafen.android.api.source.SourceType
import com.valsafen.android.internal.util.gson.GsonProvider
import com.valsafen.android.internal.util.JsonUtils

/**
 * @exclude
 * Represent the analytics report information to be sent to the analytics platform.
 */
internal class AnalyticsReport(
        val reportingTime: Long,
        val sessionId: String,
        val licenseKey: String,
        val version: String,
        impressionId: String?,
        mimeType: SourceType?,
        val events: List<Event>
    ) {

    /**
     * A null id or source type is replaced by "unknown" here.
     */
    val impressionId: String = impressionId ?: "unknown"
    val mimeType: String = mimeType?.mimeType ?: "unknown"

    fun serialize(): String? {
        if (!serializerRegistered) {
            GsonProvider.registerTypeAdapter(AnalyticsReport::class.java, AnalyticsReportSerializer(), false)
            serializerRegistered = true
        }
        return JsonUtils.jsonStringifyAscii(this)
    }

    companion object {
        private var serializerRegistered = false
    }
}
