/*
 * Builds a whole player when the view is constructed, in a fixed order. The steps are the global
 * services, the inflated layout, a subtitle view placed below the ads, the PlayerImpl bound to the
 * content container, the subtitle controller, registration, and the automatic integrations if the
 * config asks for them. One LifecycleManager is shared with the player, so onResume and onPause
 * reach it.
 */
package com.valsafen.android.api

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.valsafen.android.R
import com.valsafen.android.api.cast.Cast
import com.valsafen.android.api.fullscreen.FullScreenManager
import com.valsafen.android.api.player.Player
import com.valsafen.android.internal.ValsaFenViewRegistry
import com.valsafen.android.internal.integration.addAutomaticIntegrations
import com.valsafen.android.internal.player.PlayerImpl
import com.valsafen.android.internal.player.track.texttrack.SubtitleViewController
import com.valsafen.android.internal.player.track.texttrack.TextTrackStyleImpl
import com.valsafen.android.internal.subtitles.ui.SubtitleView
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.ads.ima.R as AdsR

/**
 * The player's view: the content under its subtitles, under the ads. It builds the [player] from
 * [config], and registers itself for what acts on every player (the global cast).
 */
open class ValsaFenView @JvmOverloads constructor(
    context: Context,
    config: ValsaFenConfig = ValsaFenConfig.Builder().build(),
) : FrameLayout(context) {

    /**
     * Assigned in init and always a PlayerImpl, which the cast in onDestroy relies on.
     */
    val player: Player

    val fullScreenManager = FullScreenManager()

    private val lifecycleManager = LifecycleManager()

    /** The player's cast. */
    val cast: Cast get() = player.cast

    init {
        // The process-wide services come first: the player's licence check reads the environment
        // they create.
        ValsaFenGlobal.getSharedInstance(context)
        // attachToRoot true makes the layout's views children of this FrameLayout, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.valsafen_view, this, true)
        val subtitleView = SubtitleView(context)
        // The subtitle view is inserted at the ads container's index, which moves that container
        // up one. FrameLayout draws later children on top, so subtitles sit below the ads and
        // above every earlier child. If the container is missing, indexOfChild gives -1 and the
        // view is appended.
        addView(subtitleView, indexOfChild(findViewById(AdsR.id.theo_ads_container)))
        val playerImpl = PlayerImpl(
            context, findViewById(AdsR.id.theo_content_player_container), config, lifecycleManager,
            TextTrackStyleImpl.create(context, config, subtitleView),
        )
        SubtitleViewController(subtitleView, playerImpl)
        player = playerImpl
        ValsaFenViewRegistry.register(this)
        if (config.isAutoIntegrations) {
            addAutomaticIntegrations()
        }
    }

    /** To be called from the activity's onResume. */
    fun onResume() = lifecycleManager.onResume()

    /** To be called from the activity's onPause. */
    fun onPause() = lifecycleManager.onPause()

    /** Destroys the player; the view is not used after. */
    fun onDestroy() {
        (player as PlayerImpl).destroy()
    }
}
