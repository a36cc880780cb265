/*
 * Render targets accepted by Player.setRenderingTarget.
 */
package com.valsafen.android.api.player

enum class RenderingTarget {
    SURFACE_VIEW,
    TEXTURE_VIEW,
    SURFACE_CONTROL,
    CUSTOM,
}
