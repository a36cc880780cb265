/*
 * Stores and reads the Google IMA configuration on the player config, keyed by
 * IntegrationType.GOOGLE_IMA. The builder extension registers it, and the getter reads it back,
 * giving null when nothing was registered or the stored value is not a GoogleImaConfiguration.
 */
@file:JvmName("GoogleImaConfigurationKt")

package com.valsafen.android.api.ads.ima

import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.internal.ValsaFenConfigImpl
import kotlin.ReplaceWith

/**
 * The Google IMA configuration in the player configuration.
 */
public val ValsaFenConfig.googleIma: GoogleImaConfiguration? get() = (this as ValsaFenConfigImpl).getIntegrationConfiguration(IntegrationType.GOOGLE_IMA) as? GoogleImaConfiguration

/**
 * @see [googleIma]
 */
@Deprecated(
    message = "use ValsaFenConfig.googleIma instead",
    replaceWith = ReplaceWith(expression = "googleIma")
)
/**
 * Delegates to googleIma, so both properties always return the same value.
 */
public val ValsaFenConfig.googleImaConfiguration: GoogleImaConfiguration? get() = googleIma

/**
 * Set the Google IMA configuration in the player configuration.
 */
public fun ValsaFenConfig.Builder.googleIma(googleImaConfiguration: GoogleImaConfiguration) = apply {
    // apply returns the same builder, so this call can be chained with other builder calls.
    integrationConfiguration (IntegrationType.GOOGLE_IMA, googleImaConfiguration)
}

/**
 * @see [Builder.googleIma]
 */
@Deprecated(
    message = "use ValsaFenConfig.Builder.googleIma() instead",
    replaceWith = ReplaceWith(expression = "googleIma(googleImaConfiguration)")
)
public fun ValsaFenConfig.Builder.googleImaConfiguration(googleImaConfiguration: GoogleImaConfiguration) =
    googleIma(googleImaConfiguration)
