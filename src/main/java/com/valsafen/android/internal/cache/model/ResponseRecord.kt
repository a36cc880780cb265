/*
 * Holds a cached network response body as a string, with its location and response URLs and its
 * reference strings.
 */
package com.valsafen.android.internal.cache.model

// A cached network response.
class ResponseRecord(
    key: String,
    val references: Array<String>,
    val locationURL: String,
    val responseURL: String,
    val data: String
) : CacheRecord(key) {
    /**
     * Only the references can change in a copy; the key, both URLs and the data are carried over
     * unchanged.
     */
    fun copy(references: Array<String> = this.references): ResponseRecord =
        ResponseRecord(key, references, locationURL, responseURL, data)

    companion object {
        private const val serialVersionUID = -6986333225816111669L
    }
}
