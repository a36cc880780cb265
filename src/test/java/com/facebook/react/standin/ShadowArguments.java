/*
 * Robolectric runs these two static methods in place of those on Arguments. Every map or array a
 * module creates for JavaScript is then a JavaOnlyMap or JavaOnlyArray.
 */
package com.facebook.react.standin;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The native boundary of the stand-in host: maps and arrays for JavaScript are plain Java ones. */
@Implements(value = Arguments.class, isInAndroidSdk = false)
public class ShadowArguments {
    /**
     * Each call returns a new empty map, so callers never share one.
     */
    @Implementation
    public static WritableMap createMap() { return new JavaOnlyMap(); }

    @Implementation
    public static WritableArray createArray() { return new JavaOnlyArray(); }
}
