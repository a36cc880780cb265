/*
 * Links an Android Typeface with the TextTrackStyle family and style pair, in both directions. The
 * companion factories build one of three variants: a bare typeface, a family and style pair, or a
 * font file with a style. TypefaceFont works out family and style from its typeface through the
 * getters here. FamilyFont and FileFont store the style they were given, and FamilyFont stores the
 * given family too.
 */
package com.valsafen.android.internal.player.track.texttrack

import android.graphics.Typeface
import com.valsafen.android.api.player.track.texttrack.TextTrackStyle

internal sealed class FontSpec {
    abstract val typeface: Typeface

    /**
     * Compares against the five system typefaces. Any other typeface, such as one loaded from a
     * file, gives null.
     */
    open val fontFamily: TextTrackStyle.FontFamily?
        get() {
            return when (typeface) {
                Typeface.DEFAULT -> TextTrackStyle.FontFamily.DEFAULT
                Typeface.DEFAULT_BOLD -> TextTrackStyle.FontFamily.DEFAULT_BOLD
                Typeface.SERIF -> TextTrackStyle.FontFamily.SERIF
                Typeface.MONOSPACE -> TextTrackStyle.FontFamily.MONOSPACE
                Typeface.SANS_SERIF -> TextTrackStyle.FontFamily.SANS_SERIF
                else -> null
            }
        }

    /**
     * Reads the typeface's own bold and italic flags, and a face that has both maps to
     * BOLD_ITALIC.
     */
    open val fontStyle: TextTrackStyle.FontStyle
        get() {
            return when {
                typeface.isBold && typeface.isItalic -> TextTrackStyle.FontStyle.BOLD_ITALIC
                typeface.isBold -> TextTrackStyle.FontStyle.BOLD
                typeface.isItalic -> TextTrackStyle.FontStyle.ITALIC
                else -> TextTrackStyle.FontStyle.NORMAL
            }
        }

    companion object {
        fun from(typeface: Typeface): FontSpec {
            return TypefaceFont(typeface)
        }

        /**
         * Returns a spec only when something differs from the plain default.
         */
        fun from(fontFamily: TextTrackStyle.FontFamily?, fontStyle: TextTrackStyle.FontStyle): FontSpec? {
            // A null family with NORMAL style returns null instead of a spec.
            if (fontFamily == null && fontStyle == TextTrackStyle.FontStyle.NORMAL) {
                return null
            }
            // Null and DEFAULT both select Typeface.DEFAULT. For example, (null, BOLD) builds
            // DEFAULT in bold, but the FamilyFont still reports fontFamily as null.
            val family = when (fontFamily) {
                TextTrackStyle.FontFamily.DEFAULT_BOLD -> Typeface.DEFAULT_BOLD
                TextTrackStyle.FontFamily.SERIF -> Typeface.SERIF
                TextTrackStyle.FontFamily.MONOSPACE -> Typeface.MONOSPACE
                TextTrackStyle.FontFamily.SANS_SERIF -> Typeface.SANS_SERIF
                else -> Typeface.DEFAULT
            }
            val style = when (fontStyle) {
                TextTrackStyle.FontStyle.NORMAL -> Typeface.NORMAL
                TextTrackStyle.FontStyle.BOLD -> Typeface.BOLD
                TextTrackStyle.FontStyle.ITALIC -> Typeface.ITALIC
                TextTrackStyle.FontStyle.BOLD_ITALIC -> Typeface.BOLD_ITALIC
            }
            val typeFace = Typeface.create(family, style)!!
            return FamilyFont(fontFamily, fontStyle, typeFace)
        }

        fun from(fontFile: String, fontStyle: TextTrackStyle.FontStyle): FontSpec {
            // The file at this path is loaded first, and the requested style is then applied to it
            // through Typeface.create.
            val family = Typeface.createFromFile(fontFile)
            val style = when (fontStyle) {
                TextTrackStyle.FontStyle.NORMAL -> Typeface.NORMAL
                TextTrackStyle.FontStyle.BOLD -> Typeface.BOLD
                TextTrackStyle.FontStyle.ITALIC -> Typeface.ITALIC
                TextTrackStyle.FontStyle.BOLD_ITALIC -> Typeface.BOLD_ITALIC
            }
            val typeFace = Typeface.create(family, style)!!
            return FileFont(fontFile, fontStyle, typeFace)
        }
    }

    /**
     * Overrides only typeface, so fontFamily and fontStyle come from the getters above.
     */
    data class TypefaceFont(
        override val typeface: Typeface
    ) : FontSpec()

    data class FamilyFont(
        override val fontFamily: TextTrackStyle.FontFamily?,
        override val fontStyle: TextTrackStyle.FontStyle,
        override val typeface: Typeface
    ) : FontSpec()

    /**
     * fontFamily is not overridden, so the getter compares the loaded file typeface with the
     * system faces.
     */
    data class FileFont(
        val fontFile: String,
        override val fontStyle: TextTrackStyle.FontStyle,
        override val typeface: Typeface
    ) : FontSpec()
}
