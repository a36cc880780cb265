/*
 * Holds one report as a kotlinx.serialization data class, grouping its nested parts with an ID and
 * a submission time string.
 */
package com.evrarel.protocol.generated

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails unless every key is present; reportID is read and
 * written under the key "reportId".
 */
@Serializable
data class ReportEnvelope (
    val attachments: List<Attachment>,

    val captureControl: CaptureControl,

    val captures: Captures,

    val context: Context,

    val payload: Payload,

    val protocolVersion: ProtocolVersion,

    val reporter: Reporter,

    @SerialName("reportId")
    val reportID: String,

    val sdk: SDK,

    val submittedAt: String
)
