/*
 * A live channel event that names a distribution by its non-null identifier.
 */
package com.valsafen.android.api.event.player.theolive

interface DistributionOfflineEvent : TheoLiveEvent<DistributionOfflineEvent> {
    val distributionId: String
}
