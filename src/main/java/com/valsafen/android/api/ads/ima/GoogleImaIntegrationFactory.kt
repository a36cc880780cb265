package com.valsafen.android.api.ads.ima

import com.valsafen.android.api.ValsaFenView
import com.valsafen.android.internal.ads.ima.GoogleImaIntegrationImpl
import com.valsafen.android.internal.integration.IntegrationFactory
import com.valsafen.android.internal.player.PlayerImpl
import kotlin.jvm.JvmStatic

/**
 * Builds IMA integrations for a player view; also serves as the generic IntegrationFactory for
 * this integration type.
 */
public object GoogleImaIntegrationFactory : IntegrationFactory<GoogleImaIntegration> {

    /**
     * Creates an instance of `GoogleImaIntegration` to be used in ads instance of a player.
     *
     * @param valsafenView the player view to create related `IMA instance` for.
     */
    @JvmStatic
    public fun createGoogleImaIntegration(valsafenView: ValsaFenView): GoogleImaIntegration {
        // Falls back to default settings when the player config has no IMA entry. The cast means
        // the view's player must be a PlayerImpl, otherwise this throws ClassCastException.
        return createGoogleImaIntegration(valsafenView, (valsafenView.player as PlayerImpl).config.googleIma ?: GoogleImaConfiguration())
    }

    /**
     * Generic factory entry point; uses the configuration stored on the player.
     */
    override fun createIntegration(valsafenView: ValsaFenView): GoogleImaIntegration {
        return createGoogleImaIntegration(valsafenView)
    }

    /**
     * Uses the given configuration as is and ignores whatever the player config holds.
     */
    @JvmStatic
    public fun createGoogleImaIntegration(valsafenView: ValsaFenView, googleImaConfiguration: GoogleImaConfiguration): GoogleImaIntegration {
        return GoogleImaIntegrationImpl (valsafenView, googleImaConfiguration)
    }

}
