/*
 * Serializes java.util.Date by forwarding encoding, decoding and the descriptor to a per-thread
 * IsoDateSerializer, so each thread reuses its own date formats.
 */
package com.valsafen.android.internal.util.json

import java.util.Date

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializer for date. This serializer uses ISO8601 wire-encoding, formatting the given date as:
 * 2007-12-24T18:21:33.435Z
 */
internal object DateSerializer : KSerializer<Date> {

    /**
     * The constructor reference is called to build a new IsoDateSerializer the first time each
     * thread uses the delegate.
     */
    private val delegate = ThreadLocalSerializer(::IsoDateSerializer)

    override fun deserialize(decoder: Decoder): Date =
        delegate.deserialize(decoder)

    override fun serialize(encoder: Encoder, value: Date) =
        delegate.serialize(encoder, value)

    override val descriptor: SerialDescriptor
        get() = delegate.descriptor
}
