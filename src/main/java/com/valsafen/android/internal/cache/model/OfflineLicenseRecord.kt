/*
 * Stores an offline license key set ID under a record key, together with an array of reference
 * strings.
 */
package com.valsafen.android.internal.cache.model

// An offline license key set ID.
class OfflineLicenseRecord(
    key: String,
    val references: Array<String>,
    val offlineLicenseKeySetId: String
) : CacheRecord(key) {
    /**
     * Builds a new record with the same key and key set ID; called with no argument, it shares
     * this record's references array.
     */
    fun copy(references: Array<String> = this.references): OfflineLicenseRecord =
        OfflineLicenseRecord(key, references, offlineLicenseKeySetId)

    companion object {
        private const val serialVersionUID = -8043526009562790811L
    }
}
