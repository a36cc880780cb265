/*
 * Event built on TheoLiveEventBase that carries the Endpoint that finished loading; it is typed
 * ENDPOINTLOADED and stamped with its construction time.
 */
package com.valsafen.android.internal.event.player.theolive

import com.valsafen.android.api.event.player.theolive.EndpointLoadedEvent
import com.valsafen.android.api.event.player.theolive.TheoLiveEventTypes
import com.valsafen.android.api.theolive.Endpoint
import java.util.Date

internal class EndpointLoadedEventImpl(
    override val endpoint: Endpoint
) : TheoLiveEventBase<EndpointLoadedEvent>(
    type = TheoLiveEventTypes.ENDPOINTLOADED,
    date = Date()
), EndpointLoadedEvent
