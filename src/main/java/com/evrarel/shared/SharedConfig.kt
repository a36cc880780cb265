/*
 * Empty serializable config whose KSerializer is held in a static field for Java.
 */
package com.evrarel.shared

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** The shared JSON config; no member of it is read anywhere. */
@Serializable
class SharedConfig

object SharedConfigSerializerObject {
    @JvmField val serializer: KSerializer<SharedConfig> = SharedConfig.serializer()
}
