/*
 * Robolectric replaces HybridData's static initializer with the empty method below. Loading the
 * class under test then loads no native library.
 */
package com.facebook.react.standin;

import com.facebook.jni.HybridData;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The native boundary of the stand-in host: HybridData's class would load React Native's .so. */
@Implements(value = HybridData.class, isInAndroidSdk = false)
public class ShadowHybridData {
    @Implementation
    protected static void __staticInitializer__() {}
}
