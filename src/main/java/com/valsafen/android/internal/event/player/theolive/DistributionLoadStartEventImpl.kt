/*
 * Event built on TheoLiveEventBase that names, by identifier, the distribution whose loading
 * starts; it is typed DISTRIBUTIONLOADSTART and timestamped at construction.
 */
package com.valsafen.android.internal.event.player.theolive

import com.valsafen.android.api.event.player.theolive.DistributionLoadStartEvent
import com.valsafen.android.api.event.player.theolive.TheoLiveEventTypes
import java.util.Date

internal class DistributionLoadStartEventImpl(
    override val distributionId: String
) : TheoLiveEventBase<DistributionLoadStartEvent>(
    type = TheoLiveEventTypes.DISTRIBUTIONLOADSTART,
    date = Date()
), DistributionLoadStartEvent
