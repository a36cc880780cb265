/*
 * Reads and sets how subtitle and caption text is drawn: background, edge, font, text colour,
 * size, margins and window colour, with every value readable back through its getter.
 */
package com.valsafen.android.api.player.track.texttrack;

import android.graphics.Typeface;

/**
 * How subtitles and captions look: colours in ARGB, font size in percent of the default,
 * margins in percent of the view.
 */
public interface TextTrackStyle {

    enum EdgeType {
        EDGE_TYPE_NONE,
        EDGE_TYPE_OUTLINE,
        EDGE_TYPE_DROP_SHADOW,
        EDGE_TYPE_RAISED,
        EDGE_TYPE_DEPRESSED,
    }

    /**
     * Built-in font families, paired with a FontStyle when passed to setFont.
     */
    enum FontFamily {
        DEFAULT,
        DEFAULT_BOLD,
        MONOSPACE,
        SANS_SERIF,
        SERIF,
    }

    enum FontStyle {
        NORMAL,
        BOLD,
        ITALIC,
        BOLD_ITALIC,
    }

    void reset();

    /**
     * Colours are ARGB ints, so 0x80000000 is half-transparent black.
     */
    int getBackgroundColor();

    void setBackgroundColor(int color);

    int getEdgeColor();

    void setEdgeColor(int color);

    EdgeType getEdgeType();

    void setEdgeType(EdgeType type);

    Typeface getFont();

    /**
     * The font can be given three ways: a Typeface, a family with a style, or a font file name
     * with a style.
     */
    void setFont(Typeface font);

    void setFont(FontFamily fontFamily, FontStyle fontStyle);

    void setFont(String fontFile, FontStyle fontStyle);

    FontFamily getFontFamily();

    String getFontFile();

    FontStyle getFontStyle();

    int getFontColor();

    void setFontColor(int color);

    int getFontSize();

    /**
     * In percent of the default size, so 100 keeps the default and 200 doubles it.
     */
    void setFontSize(int fraction);

    /**
     * Margins are in percent of the view, so 10 on a 1000-pixel-high view leaves 100 pixels.
     */
    int getMarginBottom();

    void setMarginBottom(int marginBottom);

    int getMarginLeft();

    void setMarginLeft(int marginLeft);

    int getMarginRight();

    void setMarginRight(int marginRight);

    int getMarginTop();

    void setMarginTop(int marginTop);

    int getWindowColor();

    void setWindowColor(int color);
}
