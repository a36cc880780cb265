package com.evrarel.protocol.generated

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/** Annotation attached to a report, told apart by its "kind" field. */
@Serializable
@JsonClassDiscriminator("kind")
sealed class ReportSubmitAnnotation
