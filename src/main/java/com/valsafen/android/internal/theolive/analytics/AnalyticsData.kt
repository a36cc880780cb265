/*
 * Describes the fields shared by analytics payloads and supplies defaults for two of them. The
 * user agent comes from the http.agent system property and is empty when that is unset. The time
 * is Unix seconds truncated to an Int.
 */
package com.valsafen.android.internal.theolive.analytics

/**
 * The fields every analytics payload (session or events) carries.
 */
interface AnalyticsData {
    val channelId: String
    val sessionId: String
    val externalSessionId: String?
    val userAgent: String
    val currentTime: Int
    val type: String
    val clientVersion: String
}

/**
 * Defaults of the payload fields: the system's HTTP user agent, and the time in whole seconds.
 */
object AnalyticsDefaults {
    fun userAgent(): String = System.getProperty("http.agent") ?: ""

    fun currentTime(): Int = (System.currentTimeMillis() / 1000).toInt()
}
