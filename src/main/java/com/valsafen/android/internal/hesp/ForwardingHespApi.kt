/*
 * Presents one stable HespApi whose calls and events come from a swappable underlying context. A
 * single internal listener sits on whichever context is current and fans onGoLive and
 * onLatencyRecoverySeek out to the listeners added here, so callers keep their registrations when
 * the context changes; destroy detaches it.
 */
package com.valsafen.android.internal.hesp

import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.api.hesp.HespApi.EventListener
import org.json.JSONObject

/**
 * Proxy class to forward [HespApi] calls to the given [currentContext].
 */
internal class ForwardingHespApi(context: HespApi) : HespApi {
    private val listeners = mutableListOf<EventListener>()

    var currentContext = context
        set(newContext) {
            // Assigning the same instance again does nothing, so the forwarding listener is never
            // registered twice on one context.
            if (newContext !== field) {
                // This runs before the field is replaced, so currentContext still reads the old
                // context here.
                currentContext.removeEventListener(forwardingEventListener)
                field = newContext
                newContext.addEventListener(forwardingEventListener)
            }
        }

    private val forwardingEventListener: EventListener = object: EventListener {
        override fun onGoLive() {
            listeners.forEach { it.onGoLive() }
        }

        override fun onLatencyRecoverySeek() {
            listeners.forEach { it.onLatencyRecoverySeek() }
        }
    }

    init {
        context.addEventListener(forwardingEventListener)
    }

    override fun addEventListener(eventListener: EventListener) {
        listeners.add(eventListener)
    }

    /**
     * Clears listeners and stops forwarding events, but later calls such as goLive still reach
     * currentContext.
     */
    fun destroy() {
        listeners.clear()
        currentContext.removeEventListener(forwardingEventListener)
    }

    override fun getManifest(): JSONObject? =
        currentContext.getManifest()

    override fun goLive() {
        currentContext.goLive()
    }

    override fun isLive(): Boolean = currentContext.isLive

    override fun removeEventListener(eventListener: EventListener) {
        listeners.remove(eventListener)
    }
}
