/*
 * Appends a prefix and then one character to the caller's builder, and returns all of the
 * builder's text, including anything appended earlier.
 */
package com.valsafen.android.internal.format;

public abstract class StringAppender {

    public static String appendChar(StringBuilder builder, String prefix, char c) {
        builder.append(prefix);
        builder.append(c);
        return builder.toString();
    }
}
