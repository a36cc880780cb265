/*
 * Serializable shape of the redaction pattern file; @JvmField turns its KSerializer into a plain
 * static field for Java callers.
 */
package com.evrarel.shared

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** evrarel/redaction-patterns.json. */
@Serializable
data class RedactionConfig(val patterns: List<RedactionPattern>)

/** A regular expression and what each match becomes ($1 is its first group). */
@Serializable
data class RedactionPattern(val pattern: String, val replacement: String)

object RedactionConfigSerializerObject {
    @JvmField val serializer: KSerializer<RedactionConfig> = RedactionConfig.serializer()
}
