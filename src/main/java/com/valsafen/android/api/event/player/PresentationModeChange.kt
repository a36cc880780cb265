/*
 * A player event carrying the new presentation mode, which is nullable.
 */
package com.valsafen.android.api.event.player

import com.valsafen.android.api.player.PresentationMode

interface PresentationModeChange : PlayerEvent<PresentationModeChange> {
    val presentationMode: PresentationMode?
}
