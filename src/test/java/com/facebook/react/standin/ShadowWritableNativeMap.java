/*
 * Robolectric routes WritableNativeMap.putString here. The string goes into the values map
 * inherited from ShadowNativeMap, so a later toString on the same map shows it.
 */
package com.facebook.react.standin;

import com.facebook.react.bridge.WritableNativeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** See ShadowNativeMap: the values a module writes go to the plain Java map. */
@Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
public class ShadowWritableNativeMap extends ShadowNativeMap {
    @Implementation
    public void putString(String key, String value) { values.putString(key, value); }
}
