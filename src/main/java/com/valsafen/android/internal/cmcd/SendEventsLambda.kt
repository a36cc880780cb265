/*
 * Fans one event out to every configured event endpoint, launching each send as its own coroutine
 * in the given scope, so the sends run concurrently and invoke returns without waiting for them.
 */
package com.valsafen.android.internal.cmcd

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SendEventsLambda(val provider: CmcdProvider, val headers: Map<String, String>, val body: String, val eventName: String) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        provider.getEventEndpoints().forEach {
            coroutineScope.launch { SendEventToEndpointLambda(provider, it, headers, body, eventName).invoke() }
        }
    }
}
