/*
 * Player event carrying the new current source, which may be null.
 */
package com.valsafen.android.api.event.player

import com.valsafen.android.api.source.TypedSource

interface CurrentSourceChangeEvent : PlayerEvent<CurrentSourceChangeEvent> {
    val currentSource: TypedSource?
}
