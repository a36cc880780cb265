/*
 * Metadata entry that carries a playback period's uid through media3's Metadata pipeline.
 */
package com.valsafen.android.internal.metadata.period

import androidx.media3.common.Metadata

internal data class PeriodMetadata constructor(
    val periodUid: Any,
) : Metadata.Entry
