/*
 * Builds, on first use, the list of integration factories whose classes are present at runtime,
 * then adds one integration per factory to a view's player, in the listed order.
 */
package com.valsafen.android.internal.integration

import com.valsafen.android.api.ValsaFenView

private val availableIntegrations by lazy(::loadIntegrationFactories)

private fun loadIntegrationFactories(): List<IntegrationFactory<*>> {
    return listOf(
        "com.valsafen.android.api.ads.ima.GoogleImaIntegrationFactory",
        "com.valsafen.android.api.ads.dai.GoogleDaiIntegrationFactory",
        "com.valsafen.android.api.ads.mediatailor.MediaTailorIntegrationFactory",
        "com.valsafen.android.api.ads.theoads.TheoAdsIntegrationFactory",
        "com.valsafen.android.api.cast.CastIntegrationFactory",
        "com.valsafen.android.api.millicast.MillicastIntegrationFactory",
    ).mapNotNull {
        try {
            // Each name must resolve to a Kotlin object implementing IntegrationFactory; a present
            // class that is not an object throws, while an absent class is skipped by returning
            // null.
            Class.forName(it).asSubclass(IntegrationFactory::class.java).kotlin.objectInstance
                ?: error("Integration must be a singleton object that implements IntegrationFactory")
        } catch (e: ClassNotFoundException) {
            null
        }
    }
}

internal fun ValsaFenView.addAutomaticIntegrations() {
    availableIntegrations.forEach {
        player.addIntegration(it.createIntegration(this))
    }
}
