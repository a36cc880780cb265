/*
 * The two choices passed to Player.setAspectRatio: FIT or FILL.
 */
package com.valsafen.android.api.player

enum class AspectRatio {
    FIT,
    FILL,
}
