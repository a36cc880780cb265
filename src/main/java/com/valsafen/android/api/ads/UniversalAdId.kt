/*
 * Exposes the two non-null strings of a creative id that holds across ad systems.
 */
package com.valsafen.android.api.ads

/**
 * A creative id that stays the same across ad systems, with the registry that issued it.
 */
interface UniversalAdId {
    val universalAdIdValue: String
    val universalAdIdRegistry: String
}
