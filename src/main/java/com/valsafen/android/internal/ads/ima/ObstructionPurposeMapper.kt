/*
 * Maps the player's OMID obstruction purposes onto the IMA SDK enum, one to one for
 * VIDEO_CONTROLS, CLOSE_AD and NOT_VISIBLE, with any other value falling back to OTHER.
 */
package com.valsafen.android.internal.ads.ima

import com.google.ads.interactivemedia.v3.api.FriendlyObstructionPurpose
import com.valsafen.android.api.ads.OmidFriendlyObstructionPurpose

object ObstructionPurposeMapper {
    @JvmStatic
    fun toFriendlyPurpose(purpose: OmidFriendlyObstructionPurpose): FriendlyObstructionPurpose {
        return when (purpose) {
            OmidFriendlyObstructionPurpose.VIDEO_CONTROLS -> FriendlyObstructionPurpose.VIDEO_CONTROLS
            OmidFriendlyObstructionPurpose.CLOSE_AD -> FriendlyObstructionPurpose.CLOSE_AD
            OmidFriendlyObstructionPurpose.NOT_VISIBLE -> FriendlyObstructionPurpose.NOT_VISIBLE
            else -> FriendlyObstructionPurpose.OTHER
        }
    }
}
