/*
 * Provides no-op init, release and sync hooks, and builds request parameters with fixed player
 * entries added.
 */
package com.valsafen.android.internal.ads.ima

import com.valsafen.android.api.ValsaFenGlobal

internal fun noOpInit() =
    Unit

internal fun noOpRelease() =
    Unit

internal fun noOpSync() =
    Unit

/**
 * Copies the input into a new map, leaving the caller's map untouched; the two added keys
 * overwrite any same-named entries.
 */
internal fun withDefaultParams(parameters: Map<String, String> = emptyMap()): Map<String, String> =
    parameters.toMutableMap().apply {
        put("mpt", "ValsaFen")
        put("mpv", ValsaFenGlobal.getVersion())
    }
