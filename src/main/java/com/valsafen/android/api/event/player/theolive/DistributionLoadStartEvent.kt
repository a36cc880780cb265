/*
 * A live channel event carrying a non-null distribution identifier string.
 */
package com.valsafen.android.api.event.player.theolive

interface DistributionLoadStartEvent : TheoLiveEvent<DistributionLoadStartEvent> {
    val distributionId: String
}
