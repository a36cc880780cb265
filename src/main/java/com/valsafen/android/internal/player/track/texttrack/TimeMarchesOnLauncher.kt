/*
 * Runs the manager's time-marches-on loop, suspending until it returns.
 */
package com.valsafen.android.internal.player.track.texttrack

internal class TimeMarchesOnLauncher(
    private val manager: TextTrackManager,
) {

    suspend fun run() {
        manager.timeMarchesOnLoop()
    }
}
