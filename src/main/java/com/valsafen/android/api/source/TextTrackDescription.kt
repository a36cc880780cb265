package com.valsafen.android.api.source

import com.valsafen.android.api.player.track.texttrack.TextTrackType

/**
 * A side-loaded text track of a source.
 */
data class TextTrackDescription @JvmOverloads constructor(
    val src: String = "",
    val srclang: String? = null,
    val label: String? = null,
    val kind: String? = null,
    val format: TextTrackType = TextTrackType.NONE,
    val isDefault: Boolean = false,
)
