/*
 * Collects OMID friendly obstructions, which are added one at a time and cleared all together.
 */
package com.valsafen.android.api.ads

/**
 * The views over the ad that OMID measurement must not count as obstructing it.
 */
interface Omid {
    fun addFriendlyObstruction(obstruction: OmidFriendlyObstruction)

    fun removeAllFriendlyObstructions()
}
