package com.evrarel.ui.annotation;

import android.graphics.Color;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Fixed annotation choices: six opaque colours and three stroke widths, in the order they are
 * offered.
 */
public abstract class AnnotationPalette {
    public static final List<Integer> colors;
    public static final List<Float> strokeWidths;

    static {
        List<Integer> listOf;
        Integer[] numArr = new Integer[6];
        // Color.parseColor turns #RRGGBB into an int with full alpha; a malformed string would
        // throw while the class initialises.
        numArr[0] = Integer.valueOf(Color.parseColor("#D32F2F"));
        numArr[1] = Integer.valueOf(Color.parseColor("#F57C00"));
        numArr[2] = Integer.valueOf(Color.parseColor("#FBC02D"));
        numArr[3] = Integer.valueOf(Color.parseColor("#388E3C"));
        numArr[4] = Integer.valueOf(Color.parseColor("#1976D2"));
        numArr[5] = Integer.valueOf(Color.parseColor("#212121"));
        listOf = CollectionsKt.listOf(numArr);
        colors = listOf;
        List<Float> listOf2;
        // The stroke widths 2, 5 and 10 rise in order, so index 0 is the thinnest stroke.
        Float[] fArr = new Float[3];
        fArr[0] = Float.valueOf(2.0f);
        fArr[1] = Float.valueOf(5.0f);
        fArr[2] = Float.valueOf(10.0f);
        listOf2 = CollectionsKt.listOf(fArr);
        strokeWidths = listOf2;
    }
}
