/*
 * Maps the shared palette onto the names the reporter's UI reads. Each palette value is wrapped as
 * a packed Compose Color, and the values are built once, when ThemeColors is first touched.
 */
package com.evrarel.ui

import androidx.compose.ui.graphics.Color
import app.palette.ThemeColors as Palette

/** The reporter's colours: the app's palette (app.palette.ThemeColors) under the names the UI uses. */
object ThemeTokens {
    object ThemeColors {
        val background = Color(Palette.nearBlack.toULong())
        val surface = Color(Palette.midnightBlue.toULong())
        val outline = Color(Palette.steelBlue.toULong())
        val text = Color(Palette.paleBlue.toULong())
        val textSecondary = Color(Palette.mistBlue.toULong())
        val textMuted = Color(Palette.slateGray.toULong())
        /**
         * Same palette colour as outline.
         */
        val textSubtle = Color(Palette.steelBlue.toULong())
        val accent = Color(Palette.cyan.toULong())
        /** The palette has no red: cancel, clear and discard. */
        val danger = Color(0xFFFF5A5F)

        // The include card's names for the same colours.
        val WhiteText90 = Color.White.copy(alpha = 0.9f)
        val WhiteText60 = Color.White.copy(alpha = 0.6f)
        val WhiteText08 = Color.White.copy(alpha = 0.08f)
        /**
         * These are aliases of the colours above: CardBg is surface, Chip40 is outline and
         * SwitchOn is accent, so changing a source colour changes its alias too.
         */
        val CardBg = surface
        val Chip40 = outline
        val SwitchOn = accent
    }
}
