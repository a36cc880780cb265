/*
 * A player event carrying the source description, which is nullable.
 */
package com.valsafen.android.api.event.player

import com.valsafen.android.api.source.SourceDescription

interface SourceChangeEvent : PlayerEvent<SourceChangeEvent> {
    val source: SourceDescription?
}
