/*
 * Reads the player and its cast setting off a view, then hands them to a new ChromecastIntegration
 * with the view's context and cast container.
 */
package com.valsafen.android.api.cast

import android.widget.FrameLayout
import com.valsafen.android.R
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenView
import com.valsafen.android.internal.ValsaFenConfigImpl
import com.valsafen.android.internal.cast.chromecast.ChromecastIntegration
import com.valsafen.android.internal.cast.chromecast.InternalCastIntegration
import com.valsafen.android.internal.integration.IntegrationFactory
import com.valsafen.android.internal.player.PlayerImpl

/**
 * Builds the cast integration of a player view: its player casts under the view's cast container,
 * with the strategy its config gives (`integrationConfiguration(IntegrationType.CAST, strategy)`),
 * MANUAL when it gives none.
 */
public object CastIntegrationFactory : IntegrationFactory<InternalCastIntegration> {

    override fun createIntegration(valsafenView: ValsaFenView): InternalCastIntegration {
        // Throws ClassCastException unless the player is a PlayerImpl; the cast of config below
        // behaves the same way.
        val player = valsafenView.player as PlayerImpl
        // as? yields null when there is no setting or the value isn't a CastStrategy, so both
        // cases fall back to MANUAL.
        val strategy = (player.config as ValsaFenConfigImpl).getIntegrationConfiguration(IntegrationType.CAST) as? CastStrategy
        // The !! throws when the view's layout has no cast container.
        return ChromecastIntegration(
            valsafenView.context, player, valsafenView.findViewById<FrameLayout>(R.id.theo_cast_container)!!,
            strategy ?: CastStrategy.MANUAL,
        )
    }
}
