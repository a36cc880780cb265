/*
 * Names the DRM key systems a licence request can be generated for.
 */
package com.valsafen.android.api.contentprotection

/**
 * A DRM key system.
 */
enum class KeySystemId {
    WIDEVINE,
    PLAYREADY,
    FAIRPLAY,
    CLEAR_KEY,
}
