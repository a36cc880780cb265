/*
 * Computes (value + seed) * multiplier, because Integer.hashCode returns the int itself; on
 * overflow the result wraps around.
 */
package com.valsafen.android.internal.hash;

public abstract class IntHashing {

    public static int combineHash(int value, int seed, int multiplier) {
        return (Integer.hashCode(value) + seed) * multiplier;
    }
}
