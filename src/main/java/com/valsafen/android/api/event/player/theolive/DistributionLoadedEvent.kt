/*
 * A live channel event carrying a non-null Distribution object.
 */
package com.valsafen.android.api.event.player.theolive

import com.valsafen.android.api.theolive.Distribution

interface DistributionLoadedEvent : TheoLiveEvent<DistributionLoadedEvent> {
    val distribution: Distribution
}
