/*
 * Joins three strings in order into a new StringBuilder that the caller can keep appending to; the
 * first string must not be null.
 */
package com.valsafen.android.internal.ads;

public abstract class AdMessageBuilder {

    public static StringBuilder concatThree(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third);
    }
}
