package com.valsafen.android.api.theolive

/**
 * Identifies a THEO Live distribution by id, name and external identifier.
 */
interface Distribution {
    /** The THEO Live distribution identifier. */
    val id: String

    /** The THEO Live distribution name */
    val name: String

    /** The external identifier assigned to the THEO Live distribution. */
    val externalId: String?
}
