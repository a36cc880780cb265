/*
 * A live channel event carrying the loaded Endpoint, which is non-null.
 */
package com.valsafen.android.api.event.player.theolive

import com.valsafen.android.api.theolive.Endpoint

interface EndpointLoadedEvent : TheoLiveEvent<EndpointLoadedEvent> {
    val endpoint: Endpoint
}
