/*
 * Appends two strings to the caller's builder and returns its whole text, including anything it
 * held before.
 */
package com.valsafen.android.internal.text;

public abstract class StringConcat {

    public static String appendStrings(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }
}
