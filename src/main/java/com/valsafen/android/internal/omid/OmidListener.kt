/*
 * Receives each friendly obstruction as it is added, and a single call when all of them are
 * cleared at once.
 */
package com.valsafen.android.internal.omid

import com.valsafen.android.api.ads.OmidFriendlyObstruction

/**
 * An ad integration that registers the friendly obstructions with its ad SDK.
 */
internal interface OmidListener {
    fun onFriendlyObstructionAdded(omidFriendlyObstruction: OmidFriendlyObstruction)

    fun onFriendlyObstructionsRemoved()
}
