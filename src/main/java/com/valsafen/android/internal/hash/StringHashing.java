/*
 * Computes (str.hashCode() + seed) * multiplier, and the result wraps around on overflow; a null
 * string throws.
 */
package com.valsafen.android.internal.hash;

public abstract class StringHashing {

    public static int combineHash(String str, int seed, int multiplier) {
        return (str.hashCode() + seed) * multiplier;
    }
}
