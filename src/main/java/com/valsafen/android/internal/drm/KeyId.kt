/*
 * Holds a 16-byte key id as a UUID so ids compare and hash by value, converting to and from
 * big-endian bytes.
 */
package com.valsafen.android.internal.drm

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

internal data class KeyId(
    val uuid: UUID,
) {
    /**
     * The first eight bytes become the most significant half; arrays shorter than 16 bytes throw
     * BufferUnderflowException and extra bytes are ignored.
     */
    constructor(bytes: ByteArray) : this(
        ByteBuffer.wrap(bytes)
            .order(ByteOrder.BIG_ENDIAN)
            .let { byteBuffer -> UUID(byteBuffer.getLong(), byteBuffer.getLong()) }
    )

    fun toBytes(): ByteArray {
        return ByteBuffer.allocate(16).apply {
            order(ByteOrder.BIG_ENDIAN)
            putLong(uuid.mostSignificantBits)
            putLong(uuid.leastSignificantBits)
        }.array()
    }
}
