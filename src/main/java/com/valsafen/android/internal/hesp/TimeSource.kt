/*
 * Serializable scheme and URL pair whose explicit toString matches the default data class format.
 */
package com.valsafen.android.internal.hesp

import kotlinx.serialization.Serializable

@Serializable
data class TimeSource(
    val scheme: String,
    val url: String
) {
    override fun toString(): String =
        "TimeSource(scheme=$scheme, url=$url)"
}
