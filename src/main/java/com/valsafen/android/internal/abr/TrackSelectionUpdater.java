/*
 * Carries a player's pending track-selection mutation count, shifted by an offset, over to another
 * player, then triggers a track-selection update on the first.
 */
package com.valsafen.android.internal.abr;

import com.valsafen.android.internal.player.media3.MediaPlayerImpl;

public abstract class TrackSelectionUpdater {

    public static void advancePendingMutations(MediaPlayerImpl source, int offset, MediaPlayerImpl target) {
        // The target is set before the source updates; for example, a source count of 3 with an
        // offset of 1 gives the target 4.
        target.pendingTrackSelectionMutations = source.pendingTrackSelectionMutations + offset;
        source.updateTrackSelection();
    }
}
