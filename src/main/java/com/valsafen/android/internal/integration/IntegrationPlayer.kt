/*
 * Keeps the player's integrations in one list ordered by priority, with at most one per type, and
 * lets the superclass handle any type outside SUPPORTED_INTEGRATIONS. Adding or removing an
 * integration also registers or unregisters it with the lifecycle manager, ads manager, content
 * player factory registry or Chromecast, depending on which interfaces it implements. Routable
 * integrations form a chain in which each one is backed by the next one's content player and the
 * last by the original contentPlayer. The outer player is swapped to the head of that chain.
 * Errors reported by the ads manager are stored and take precedence over the superclass error
 * until the next reset.
 */
package com.valsafen.android.internal.integration

import com.valsafen.android.api.Integration
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.event.player.ErrorEvent
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.ads.AdsIntegration
import com.valsafen.android.internal.ads.AdsManager
import com.valsafen.android.internal.cast.chromecast.ChromecastImpl
import com.valsafen.android.internal.cast.chromecast.InternalCastIntegration
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.ContentPlayerErrorDispatcher
import com.valsafen.android.internal.player.ContentPlayerFactory
import com.valsafen.android.internal.player.ContentPlayerFactoryRegistry
import com.valsafen.android.internal.player.SwappableContentPlayer
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.util.binarySearchInsertIndex
import com.valsafen.android.internal.util.lifecycle.LifeCycleListener
import com.valsafen.android.internal.util.lifecycle.LifecycleManager

import java.util.EnumSet
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.collections.ArrayDeque

internal class IntegrationPlayer(
    private val contentPlayer: ContentPlayer,
    private val lifecycleManager: LifecycleManager,
    private val ads: AdsManager,
    private val chromecast: ChromecastImpl,
    private val contentPlayerRegistry: ContentPlayerFactoryRegistry,
) : SwappableContentPlayer(contentPlayer), ContentPlayerErrorDispatcher {

    /**
     * Ordered by compareIntegrationByPriority and holding at most one integration per type,
     * because addIntegration first removes any existing integration of the same type.
     */
    val integrations = CopyOnWriteArrayList<Integration>()
    /**
     * Type lookup for the supported integrations, kept in step with integrations on every add and
     * detach.
     */
    private val integrationByType = mutableMapOf<IntegrationType, Integration>()

    /**
     * A chain in the same priority order; the player of index i backs index i-1.
     */
    val routableIntegrations = CopyOnWriteArrayList<RoutableIntegration>()

    private var _error: String? = null

    override val error: String?
        get() = _error ?: super.error

    init {
        // Routes ads errors through dispatchErrorEvent, so they are recorded in _error as well as
        // being dispatched.
        ads.setErrorDispatcher(this)
    }

    override fun dispatchErrorEvent(event: ErrorEvent) {
        _error = event.errorObject.message
        dispatchEvent(event)
    }

    override fun setSource(
        source: SourceDescription?,
        config: ValsaFenConfig,
        callback: ResultCallback<Void>?,
    ) {
        // The player is reset first, which clears _error; the ads manager may then replace the
        // source before the superclass receives it.
        reset {
            ads.setSource(source) { modifiedSource ->
                super.setSource(modifiedSource, config, callback)
            }
        }
    }

    override fun reset(callback: ResultCallback<Void>?) {
        _error = null
        super.reset(callback)
    }

    override fun getIntegration(integrationType: IntegrationType): Integration? {
        return integrationByType[integrationType] ?: super.getIntegration(integrationType)
    }

    override fun removeIntegration(integration: Integration) {
        ensureNotDestroyed()
        detachIntegration(integration)
    }

    fun isSupported(integration: Integration): Boolean {
        return SUPPORTED_INTEGRATIONS.contains(integration.type)
    }

    override fun addIntegration(integration: Integration) {
        ensureNotDestroyed()

        // Unsupported types are handed to the superclass and are not tracked here.
        if (!isSupported(integration)) {
            super.addIntegration(integration)
            return
        }

        // An integration of the same type is replaced by the new one.
        integrations.find { it.type == integration.type }?.let { removeIntegration(it) }

        // Inserting at this index keeps the list in priority order.
        val priorityIndex = integrations.binarySearchInsertIndex(
            integration,
            compareIntegrationByPriority,
        )
        integrations.add(priorityIndex, integration)
        integrationByType[integration.type] = integration

        if (integration is LifeCycleListener) {
            lifecycleManager.addListener(integration)
        }

        if (integration is AdsIntegration) {
            ads.addIntegration(integration)
        }

        if (integration is ContentPlayerFactory) {
            contentPlayerRegistry.register(integration)
        }

        if (integration is RoutableIntegration) {
            val routeablePriorityIndex = routableIntegrations.binarySearchInsertIndex(
                integration,
                compareIntegrationByPriority
            )

            // Example: with routables [A, C] and B inserted at index 1, componentBefore is A and
            // componentAfter is C. B is then backed by C's player and A by B's player. At index 0
            // there is no componentBefore, so the outer player is swapped instead.
            val componentBefore = routableIntegrations.getOrNull(routeablePriorityIndex - 1)
            val componentAfter = routableIntegrations.getOrNull(routeablePriorityIndex)
            routableIntegrations.add(routeablePriorityIndex, integration)

            // backing player of an added routable integration is the next component,
            // or the original content player if there is none.
            integration.backingPlayer = componentAfter?.contentPlayer ?: contentPlayer

            // if the first integration in the queue is added, swap the content player out with the new added integration
            if (componentBefore != null) {
                // if not, the previous component is backed by the new integration
                componentBefore.backingPlayer = integration.contentPlayer
            } else {
                swapPlayer(integration.contentPlayer)
            }

            // Setup runs only after the chain has been relinked around the new integration.
            integration.setup()
        }

        if (integration is InternalCastIntegration) {
            chromecast.castIntegration = integration
        }
    }

    internal fun removeAllIntegrations(callback: () -> Unit = {}) {
        // A copy is taken so that detachIntegration can remove entries from integrations while the
        // deque is drained.
        removeAllFromDeque(ArrayDeque(integrations), callback)
    }

    // Removes the integrations one after another, each after the previous one is detached.
    private fun removeAllFromDeque(integrations: ArrayDeque<Integration>, callback: () -> Unit) {
        val integration = integrations.removeFirstOrNull()
        if (integration == null) {
            callback()
        } else {
            detachIntegration(integration) {
                removeAllFromDeque(integrations, callback)
            }
        }
    }

    /**
     * Each path ends in callback. For a routable integration on a live player, that happens only
     * through the integration's own destroy callback.
     */
    private fun detachIntegration(integration: Integration, callback: () -> Unit = {}) {
        if (!isSupported(integration)) {
            super.removeIntegration(integration)
            callback()
            return
        }

        // An integration that is not in the list, for example one already removed, changes
        // nothing.
        if (!integrations.remove(integration)) {
            // nothing to do
            callback()
            return
        }

        integrationByType.remove(integration.type)

        if (integration is LifeCycleListener) {
            lifecycleManager.removeListener(integration)
        }

        if (integration is AdsIntegration) {
            ads.removeIntegration(integration)
        }

        if (integration is ContentPlayerFactory) {
            contentPlayerRegistry.unregister(integration)
        }

        if (integration is InternalCastIntegration) {
            // Clears the stored cast integration before destroying it.
            chromecast.castIntegration?.let { castIntegration ->
                chromecast.castIntegration = null
                castIntegration.destroy()
            }
        }

        if (integration is RoutableIntegration) {
            // The component before the removed integration becomes backed by the component after it,
            // or by the original content player if there is none. If the removed integration was the
            // first in the queue, the player itself is swapped instead.
            val indexOfRemovedIntegration = routableIntegrations.indexOf(integration)
            val componentBefore = routableIntegrations.getOrNull(indexOfRemovedIntegration - 1)
            val componentAfter = routableIntegrations.getOrNull(indexOfRemovedIntegration + 1)
            val newBackingPlayer = componentAfter?.contentPlayer ?: contentPlayer

            routableIntegrations.removeAt(indexOfRemovedIntegration)
            // Once destroyed, no players are swapped and the integration is not destroyed here.
            if (isDestroyed) {
                callback()
            } else {
                if (componentBefore != null) {
                    componentBefore.backingPlayer = newBackingPlayer
                } else {
                    swapPlayer(newBackingPlayer)
                }
                // detachOnly is true. removeAllFromDeque moves on to the next integration only
                // when this callback fires.
                integration.destroy(detachOnly = true, callback = { callback() })
            }
        } else {
            callback()
        }
    }

    override fun destroy(detachOnly: Boolean, callback: ResultCallback<Void>?) {
        // Order: the superclass is destroyed, then every integration is removed one at a time,
        // then the ads manager is destroyed, and only then is the caller's callback run with null.
        super.destroy(detachOnly) {
            removeAllIntegrations {
                ads.destroy { callback?.onResult(null) }
            }
        }
    }

    companion object {
        /**
         * Only these types are tracked and wired by this class; every other type is left to the
         * superclass.
         */
        private val SUPPORTED_INTEGRATIONS: EnumSet<IntegrationType> = EnumSet.of(
            IntegrationType.GOOGLE_IMA,
            IntegrationType.GOOGLE_DAI,
            IntegrationType.ANALYTICS,
            IntegrationType.AWS_MEDIATAILOR,
            IntegrationType.THEO_ADS,
            IntegrationType.MEDIA3,
            IntegrationType.MILLICAST,
            IntegrationType.THEO_LIVE,
            IntegrationType.DVR,
            IntegrationType.CAST,
        )
    }
}
