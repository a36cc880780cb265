/*
 * Fixes, at class load, the lists of selectable colors and stroke widths that annotation drawing
 * can pick from, in a set order.
 */
package com.evrarel.ui.annotation;

import android.graphics.Color;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class AnnotationPalette {
    public static final List<Integer> colors;
    public static final List<Float> strokeWidths;

    static {
        Integer[] colorValues = new Integer[6];
        // parseColor turns each #RRGGBB string into a packed ARGB int with alpha set to fully
        // opaque.
        colorValues[0] = Color.parseColor("#D32F2F");
        colorValues[1] = Color.parseColor("#F57C00");
        colorValues[2] = Color.parseColor("#FBC02D");
        colorValues[3] = Color.parseColor("#388E3C");
        colorValues[4] = Color.parseColor("#1976D2");
        colorValues[5] = Color.parseColor("#212121");
        // listOf over the array keeps the order above, so an index into colors always picks the
        // same color.
        colors = CollectionsKt.listOf(colorValues);
        Float[] widthValues = new Float[3];
        widthValues[0] = 2.0f;
        widthValues[1] = 5.0f;
        widthValues[2] = 10.0f;
        // Three widths in ascending order, so index 0 is the thinnest stroke and index 2 the
        // thickest.
        strokeWidths = CollectionsKt.listOf(widthValues);
    }
}
