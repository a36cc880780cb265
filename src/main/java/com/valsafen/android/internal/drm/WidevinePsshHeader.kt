package com.valsafen.android.internal.drm

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Simple PSSH Representation.
 *
 * @param keyIds
 *   List with widevine specific keyIds
 */
@Serializable
data class WidevinePsshHeader(
    @ProtoNumber(2) val keyIds: List<ByteArray>
) {
    companion object {
        /**
         * Deserializes the header and converts the keyIds in the format that Widevine expects.
         * Hex formatted keyId is decoded back to byte-array.
         * Example with keyId: 188534a343c349b285e3c75f87e4f9d2 ->
         *   [24, -123, 52, -93, 67, -61, 73, -78, -123, -29, -57, 95, -121, -28, -7, -46]
         */
        @OptIn(ExperimentalStdlibApi::class)
        fun decodeFromByteArray(bytes: ByteArray): WidevinePsshHeader {
            // Field 2 holds repeated key IDs; other fields in the input are skipped during
            // decoding and are not kept in the result.
            val header = ProtoBuf.decodeFromByteArray<WidevinePsshHeader>(bytes)
            // Key IDs of any length other than 16 or 32 bytes are dropped, so the result may hold
            // fewer IDs than the input, or none.
            val widevineKeys = header.keyIds.mapNotNull { keyId ->
                if (keyId.size == 16) {
                    keyId
                } else if (keyId.size == 32) {
                    // A 32-byte ID is read as 32 hex characters and turned into 16 raw bytes;
                    // non-hex content throws.
                    keyId.decodeToString().hexToByteArray()
                } else {
                    null
                }
            }
            return header.copy(keyIds = widevineKeys)
        }
    }
}
