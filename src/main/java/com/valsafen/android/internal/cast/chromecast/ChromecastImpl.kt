/*
 * Per-player Chromecast facade that sends every query and command to a swappable
 * InternalCastIntegration. When no integration is attached, it returns UNAVAILABLE, false or null.
 * One shared listener object re-dispatches the integration's STATECHANGE and ERROR events to this
 * dispatcher's own listeners. The connection callback is stored here, so it survives integration
 * swaps and is attached again to each new integration.
 */
package com.valsafen.android.internal.cast.chromecast

import com.valsafen.android.api.cast.CastStrategy
import com.valsafen.android.api.cast.chromecast.CastError
import com.valsafen.android.api.cast.chromecast.Chromecast
import com.valsafen.android.api.cast.chromecast.ChromecastConnectionCallback
import com.valsafen.android.api.cast.chromecast.PlayerCastState
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.chromecast.ChromecastEvent
import com.valsafen.android.api.event.chromecast.ChromecastEventTypes
import com.valsafen.android.internal.event.DefaultEventDispatcher
import com.valsafen.android.internal.event.chromecast.ChromecastErrorEvent
import com.valsafen.android.internal.event.chromecast.ChromecastStateEvent
import java.util.Date

@Suppress("RedundantVisibilityModifier")
public class ChromecastImpl : DefaultEventDispatcher<ChromecastEvent<*>>(), Chromecast {

    /**
     * Holds the callback so that one set before any integration exists, or before a swap, is
     * handed to the next integration the setter receives.
     */
    private var callback: ChromecastConnectionCallback? = null

    public var castIntegration: InternalCastIntegration? = null
        set(newCastIntegration) {
            // State is read before the swap so that a change caused by the swap itself is
            // announced as a STATECHANGE. For example, setting null on a CONNECTED integration
            // moves the state from CONNECTED to UNAVAILABLE.
            val previousState = state

            // Detaching the old integration stops it from forwarding events or invoking the
            // callback after it has been replaced.
            field?.let {
                it.removeEventListener(ChromecastEventTypes.STATECHANGE, forwardChromecastEvent)
                it.removeEventListener(ChromecastEventTypes.ERROR, forwardChromecastEvent)
                it.setConnectionCallback(null)
            }

            field = newCastIntegration

            newCastIntegration?.let {
                it.addEventListener(ChromecastEventTypes.STATECHANGE, forwardChromecastEvent)
                it.addEventListener(ChromecastEventTypes.ERROR, forwardChromecastEvent)
                it.setConnectionCallback(callback)
            }

            if (state != previousState) {
                dispatchEvent(ChromecastStateEvent(ChromecastEventTypes.STATECHANGE, Date(), state))
            }
            // An error already present on the new integration is replayed, so listeners learn of
            // it even though it was raised before the attach.
            newCastIntegration?.error?.let {
                dispatchEvent(ChromecastErrorEvent(ChromecastEventTypes.ERROR, Date(), it))
            }
        }

    /**
     * The setter must remove the same listener instance it added, so one stable instance is kept.
     */
    private val forwardChromecastEvent = EventListener<ChromecastEvent<*>> {
        dispatchEvent(it)
    }

    public fun exit() {
        castIntegration?.exit()
    }

    public val castStrategy: CastStrategy?
        get() = castIntegration?.castStrategy

    public override fun getError(): CastError? {
        return castIntegration?.error
    }

    public override fun getReceiverName(): String? {
        return castIntegration?.receiverName
    }

    override fun getState(): PlayerCastState {
        return castIntegration?.state ?: PlayerCastState.UNAVAILABLE
    }

    public override fun isCasting(): Boolean {
        return castIntegration?.isCasting ?: false
    }

    public override fun join() {
        castIntegration?.join()
    }

    public override fun leave() {
        castIntegration?.leave()
    }

    public override fun setConnectionCallback(chromecastConnectionCallback: ChromecastConnectionCallback?) {
        callback = chromecastConnectionCallback

        castIntegration?.setConnectionCallback(chromecastConnectionCallback)
    }

    public override fun start() {
        castIntegration?.start()
    }

    public override fun stop() {
        castIntegration?.stop()
    }
}
