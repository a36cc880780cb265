/*
 * Wraps raw DRM session id bytes in a value that can be compared and hashed.
 */
package com.valsafen.android.internal.drm

/** DRM session identifier.  */
data class SessionId(val bytes: ByteArray) {
    /**
     * Compares and hashes array contents rather than array identity, which the data class default
     * would use.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is SessionId) {
            return false
        }
        return bytes.contentEquals(other.bytes)
    }

    override fun hashCode(): Int {
        return bytes.contentHashCode()
    }
}
