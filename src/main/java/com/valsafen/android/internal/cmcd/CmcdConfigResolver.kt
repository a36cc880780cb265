@file:JvmName("CmcdConfigResolver")

package com.valsafen.android.internal.cmcd

import android.util.Log
import com.valsafen.android.api.cmcd.CMCDConfiguration
import com.valsafen.android.api.theolive.THEOLiveConfig
import com.valsafen.android.internal.util.Logger2
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide flag, so the deprecation warning is logged at most once per process, not once per
 * call or per player.
 */
private val warned = AtomicBoolean(false)

/**
 * Resolves the effective [CMCDConfiguration].
 *
 * When [THEOLiveConfig.getExternalSessionId] is non-null (deprecated) and
 * [CMCDConfiguration.getExternalSessionId] is null on the player CMCD config, logs a one-time deprecation warning
 * and returns a copy of [playerCmcd] (or a new configuration) with the session id set; otherwise returns
 * [playerCmcd] unchanged.
 */
fun resolveEffectiveCMCDConfiguration(
    playerCmcd: CMCDConfiguration?,
    theoLive: THEOLiveConfig?
): CMCDConfiguration? {
    val fromTheolive = theoLive?.externalSessionId ?: return playerCmcd
    // An id already set on the player CMCD config wins over the THEOLive one, which matches what
    // the warning text promises.
    if (playerCmcd?.externalSessionId != null) {
        return playerCmcd
    }
    // The flag is set even when the tag is disabled, so enabling the tag later never brings the
    // warning back.
    if (warned.compareAndSet(false, true)) {
        if (Logger2.isTagEnabled("THEO_CMCD")) {
            val message = "THEOLiveConfig.externalSessionId is deprecated and will be removed in the next " +
                    "major release. Set ValsaFenConfig.cmcd.externalSessionId instead. If both " +
                    "are set, the cmcd value wins."
            Log.w("THEO_CMCD", message)
            Logger2.dispatchLog(Log.WARN, "THEO_CMCD", message)
        }
    }
    // With no player CMCD config, a default configuration carrying only the THEOLive session id is
    // created.
    return playerCmcd?.copy(externalSessionId = fromTheolive)
        ?: CMCDConfiguration(externalSessionId = fromTheolive)
}
