/*
 * Robolectric gives each NativeMap one instance of this class, and the map's values live in the
 * field below. Subclasses such as ShadowWritableNativeMap write to it, and toString reads it.
 */
package com.facebook.react.standin;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The native boundary of the stand-in host: a native map is backed by C++ (HybridData, whose class
 * loads a .so); here its values live in a plain Java map.
 */
@Implements(value = NativeMap.class, isInAndroidSdk = false)
public class ShadowNativeMap {
    final JavaOnlyMap values = new JavaOnlyMap();

    @Implementation
    public String toString() { return values.toString(); }
}
