/*
 * Event built on TheoLiveEventBase that carries the fully loaded Distribution object rather than
 * just its identifier; it is typed DISTRIBUTIONLOADED and timestamped at construction.
 */
package com.valsafen.android.internal.event.player.theolive

import com.valsafen.android.api.event.player.theolive.DistributionLoadedEvent
import com.valsafen.android.api.event.player.theolive.TheoLiveEventTypes
import com.valsafen.android.api.theolive.Distribution
import java.util.Date

internal class DistributionLoadedEventImpl(
    override val distribution: Distribution
) : TheoLiveEventBase<DistributionLoadedEvent>(
    type = TheoLiveEventTypes.DISTRIBUTIONLOADED,
    date = Date()
), DistributionLoadedEvent
