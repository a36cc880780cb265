/*
 * Describes a HESP manifest decoded from JSON, whose active presentation is picked by id and whose
 * source URL is assigned after decoding.
 */
package com.valsafen.android.internal.hesp

import android.net.Uri
import com.valsafen.android.internal.util.json.DateSerializer
import java.util.Date
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class HespManifest(
    val availabilityDuration: ScaledValue,
    @Serializable(with = DateSerializer::class) val creationDate: Date,
    val fallbackPollRate: Int,
    val manifestVersion: String,
    val streamType: String,
    val presentations: List<Presentation>,
    val activePresentation: String,
    val contentBaseUrl: String? = null,
    val timeSource: TimeSource
) {

    /**
     * Returns the first presentation whose id equals activePresentation, and throws
     * NullPointerException when none matches.
     */
    fun fullActivePresentation(): Presentation {
        return presentations.find { it.id == activePresentation }!!
    }

    /**
     * Skipped by serialization, so it must be assigned before it is read, or access throws
     * UninitializedPropertyAccessException.
     */
    @Transient
    lateinit var manifestUrl: Uri

}
