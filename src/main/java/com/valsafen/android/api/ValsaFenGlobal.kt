/*
 * Declares the player's process-wide services: SSL trust, the offline cache, logging, the shared
 * cast session and content-protection registrations. They are reached through static accessors on
 * the companion that delegate to PlayerGlobalImpl. ValsaFenView calls getSharedInstance before it
 * builds its player, and each service is a property read on that one instance.
 */
package com.valsafen.android.api

import android.app.Application
import android.content.Context
import com.valsafen.android.api.cache.Cache
import com.valsafen.android.api.cast.GlobalCast
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.settings.SslSettings
import com.valsafen.android.api.util.Logger
import com.valsafen.android.internal.global.PlayerGlobalImpl

/**
 * The player's process-wide services.
 */
interface ValsaFenGlobal {
    /** Extra trust for the player's HTTPS connections. */
    val ssl: SslSettings

    /** The offline cache. */
    val cache: Cache

    /** The player's log tags and listeners. */
    val logger: Logger

    /** The casting shared by every player (the Chromecast session). */
    val cast: GlobalCast

    /**
     * Makes [integrationFactory] build the integration of sources whose DRM configuration names
     * [integrationId], for [keySystem].
     */
    fun registerContentProtectionIntegration(
        integrationId: String,
        keySystem: KeySystemId,
        integrationFactory: ContentProtectionIntegrationFactory,
    )

    fun setApplicationInstance(application: Application)

    companion object {
        /** The one instance of the process, built on first use from [context]'s application. */
        @JvmStatic
        fun getSharedInstance(context: Context): ValsaFenGlobal = PlayerGlobalImpl.getSharedInstance(context)

        /** The version of the SDK, the one its analytics reports give. */
        @JvmStatic
        fun getVersion(): String = "11.7.0"
    }
}
