package com.valsafen.android.api.source.drm.preintegration

/**
 * @suppress
 */
val VALID_VERSIONS: MutableList<String> = mutableListOf<String>("2", "3")
