/*
 * Wraps another Abr so that changes also reach a MediaPlayerImpl. Getters read straight from the
 * wrapped Abr, while the strategy and resolution setters run inside player.executeTracked.
 */
package com.valsafen.android.internal.abr

import android.util.Size

import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.abr.AbrStrategyConfiguration
import com.valsafen.android.internal.player.media3.MediaPlayerImpl

internal class MediaPlayerAbr(private val player: MediaPlayerImpl, private val abr: Abr) : Abr {
    override fun getAbrStrategy(): AbrStrategyConfiguration {
        return abr.getAbrStrategy()
    }

    override fun setAbrStrategy(abrStrategyConfiguration: AbrStrategyConfiguration) {
        player.executeTracked {
            abr.setAbrStrategy(abrStrategyConfiguration)
        }
    }

    override fun getPreferredMaximumResolution(): Size? {
        return abr.getPreferredMaximumResolution()
    }

    override fun setPreferredMaximumResolution(maximumResolution: Size?) {
        player.executeTracked {
            abr.setPreferredMaximumResolution(maximumResolution)
        }
    }

    override fun getTargetBuffer(): Int {
        return abr.getTargetBuffer()
    }

    override fun setTargetBuffer(value: Int) {
        // Unlike the other setters, this one bypasses executeTracked. It stores the value directly
        // and then calls updatePreload.
        abr.setTargetBuffer(value)
        player.updatePreload()
    }
}
