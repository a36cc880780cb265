/*
 * Wraps a serializer factory so that every thread calling it gets its own lazily created instance,
 * which lets a serializer with per-thread state be shared as one object.
 */
package com.valsafen.android.internal.util.json

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class ThreadLocalSerializer<T>(supplier: () -> KSerializer<T>) : KSerializer<T> {

    private val serializer = SerializerThreadLocal(supplier)

    override fun deserialize(decoder: Decoder): T =
        requireNotNull(serializer.get()).deserialize(decoder)

    override fun serialize(encoder: Encoder, value: T) =
        requireNotNull(serializer.get()).serialize(encoder, value)

    override val descriptor: SerialDescriptor
        get() =
            requireNotNull(serializer.get()).descriptor

    private class SerializerThreadLocal<T>(private val supplier: () -> KSerializer<T>) :
        ThreadLocal<KSerializer<T>>() {
        /**
         * Runs on a thread's first get(), so the supplier is called once per thread; the
         * requireNotNull calls above only satisfy the nullable ThreadLocal return type.
         */
        override fun initialValue(): KSerializer<T> {
            return supplier.invoke()
        }
    }
}
