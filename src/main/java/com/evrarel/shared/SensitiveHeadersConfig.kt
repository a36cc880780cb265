/*
 * Serializable shape of the sensitive-header file; its KSerializer sits in a static field for Java
 * callers.
 */
package com.evrarel.shared

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** evrarel/sensitive-headers.json: the names of headers that are never recorded. */
@Serializable
data class SensitiveHeadersConfig(val headerNames: List<String>)

object SensitiveHeadersConfigSerializerObject {
    @JvmField val serializer: KSerializer<SensitiveHeadersConfig> = SensitiveHeadersConfig.serializer()
}
