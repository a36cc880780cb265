/*
 * Implements the player's Ads over two groups: integrations the player adds and custom server-side
 * ones the integrator registers. State queries merge both groups, player integrations first, while
 * scheduling goes only to the first group. setSource and destroy run as coroutines on the main
 * thread and call back from there; both lists are copy-on-write, so the getters can iterate them
 * while integrations are added or removed.
 */
package com.valsafen.android.internal.ads

import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ads.Ad
import com.valsafen.android.api.ads.AdBreak
import com.valsafen.android.api.ads.Ads
import com.valsafen.android.api.ads.Omid
import com.valsafen.android.api.ads.ServerSideAdIntegrationController
import com.valsafen.android.api.ads.ServerSideAdIntegrationHandler
import com.valsafen.android.api.event.ads.AdEvent
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.addescription.AdDescription
import com.valsafen.android.internal.ads.custom.CustomServerSideAdIntegration
import com.valsafen.android.internal.event.DefaultEventDispatcher
import com.valsafen.android.internal.omid.OmidAdapter
import com.valsafen.android.internal.player.ContentPlayerErrorDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The player's [Ads]: dispatches the ad events of the ad integrations that the player adds and of
 * the custom server-side integrations that the integrator registers, and answers for their state.
 */
internal class AdsManager : DefaultEventDispatcher<AdEvent<*>>(), Ads {
    /**
     * Copy-on-write, so iteration sees a fixed snapshot and never throws
     * ConcurrentModificationException.
     */
    private val integrations = CopyOnWriteArrayList<AdsIntegration>()
    private val serverSideIntegrations = CopyOnWriteArrayList<CustomServerSideAdIntegration>()
    /**
     * SupervisorJob: a failing launched job does not cancel the scope, so later setSource or
     * destroy calls still run.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Kept so that server-side integrations registered later get the same dispatcher.
     */
    private var errorDispatcher: ContentPlayerErrorDispatcher? = null

    override val omid: Omid = OmidAdapter()

    override val isPlaying: Boolean
        get() = integrations.any { it.isAdPlaying } || serverSideIntegrations.any { it.isAdPlaying }

    /**
     * The first non-null break wins, player integrations before server-side ones; null when no
     * integration has one.
     */
    override val currentAdBreak: AdBreak?
        get() = integrations.firstNotNullOfOrNull { it.getCurrentAdBreak() }
            ?: serverSideIntegrations.firstNotNullOfOrNull { it.currentAdBreak }

    /**
     * Concatenated in the same order; empty when no integration has ads.
     */
    override val currentAds: List<Ad>
        get() = integrations.flatMap { it.getCurrentAds() } + serverSideIntegrations.flatMap { it.currentAds }

    /**
     * The first integration of that type, or null.
     */
    fun getIntegration(integrationType: IntegrationType): AdsIntegration? =
        integrations.firstOrNull { it.type == integrationType }

    fun addIntegration(integration: AdsIntegration) {
        // addIfAbsent compares by equals, so adding the same integration twice leaves one entry.
        integrations.addIfAbsent(integration)
    }

    fun removeIntegration(integration: AdsIntegration) {
        integrations.remove(integration)
    }

    fun setErrorDispatcher(errorDispatcher: ContentPlayerErrorDispatcher?) {
        this.errorDispatcher = errorDispatcher
        // Also pushes the dispatcher to integrations already registered; later ones take it when
        // they register.
        serverSideIntegrations.forEach { it.errorDispatcher = errorDispatcher }
    }

    override fun registerServerSideIntegration(
        integrationId: String,
        handlerFactory: (ServerSideAdIntegrationController) -> ServerSideAdIntegrationHandler,
    ) {
        // The integration itself is the controller given to the factory, so it must exist before
        // its handler.
        val integration = CustomServerSideAdIntegration(integrationId)
        integration.errorDispatcher = errorDispatcher
        integration.handler = handlerFactory(integration)
        // Its events were posted to the main looper already, so they are handed on at once.
        integration.addAllEventListener { dispatchEventSync(it) }
        // Added without a check, so registering the same id twice keeps both integrations.
        serverSideIntegrations.add(integration)
    }

    override fun schedule(adDescription: AdDescription?) {
        // A null description is ignored.
        adDescription ?: return
        // Sent to every player integration; server-side integrations are not asked to schedule.
        integrations.forEach { it.schedule(adDescription) }
    }

    override fun skip() {
        // Player integrations are skipped only while they play an ad; every server-side
        // integration is asked to skip.
        integrations.filter { it.isAdPlaying }.forEach { it.skip() }
        serverSideIntegrations.forEach { it.skip() }
    }

    /**
     * Resets the server-side integrations, then lets each rewrite the source in turn and hands the
     * result to [callback]; a handler that fails gives null (its fatal error went to the player).
     */
    fun setSource(source: SourceDescription?, callback: (SourceDescription?) -> Unit) {
        scope.launch {
            // All are reset before any rewrites, so no integration still holds the previous source
            // when the first one rewrites.
            serverSideIntegrations.forEach { it.resetSource() }
            var result = source
            for (integration in serverSideIntegrations) {
                // Each gets the previous output: with A then B, B sees what A returned. A null
                // result breaks the loop and null reaches callback; a null input source skips
                // every rewrite.
                result = integration.setSource(result ?: break)
            }
            callback(result)
        }
    }

    /**
     * Destroys and drops every integration, clears OMID friendly obstructions, then calls
     * callback, all on the main thread.
     */
    fun destroy(callback: () -> Unit) {
        scope.launch {
            serverSideIntegrations.forEach { it.destroy() }
            serverSideIntegrations.clear()
            integrations.clear()
            omid.removeAllFriendlyObstructions()
            callback()
        }
    }
}
