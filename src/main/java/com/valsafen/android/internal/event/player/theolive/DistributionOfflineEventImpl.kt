/*
 * Event built on TheoLiveEventBase that reports, by identifier, a distribution that went offline;
 * it is typed DISTRIBUTIONOFFLINE and timestamped when it is created.
 */
package com.valsafen.android.internal.event.player.theolive

import com.valsafen.android.api.event.player.theolive.DistributionOfflineEvent
import com.valsafen.android.api.event.player.theolive.TheoLiveEventTypes
import java.util.Date

internal class DistributionOfflineEventImpl(
    override val distributionId: String
) : TheoLiveEventBase<DistributionOfflineEvent>(
    type = TheoLiveEventTypes.DISTRIBUTIONOFFLINE,
    date = Date()
), DistributionOfflineEvent
