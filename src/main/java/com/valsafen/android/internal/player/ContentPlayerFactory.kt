/*
 * Builds ContentPlayer instances for one ContentPlayerType, reports through canPlaySource whether
 * it handles a given source, and creates the player from the context, rendering views holder,
 * config, lifecycle manager and network manager.
 */
package com.valsafen.android.internal.player

import android.content.Context
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.RenderingTargetController

internal interface ContentPlayerFactory {
    fun canPlaySource(source: SourceDescription): Boolean
    val contentPlayerType: ContentPlayerType
    fun createPlayer(
        context: Context,
        viewsHolder: RenderingTargetController,
        config: ValsaFenConfig,
        lifecycleManager: LifecycleManager,
        network: NetworkManager
    ): ContentPlayer
}
