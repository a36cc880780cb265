/*
 * Robolectric runs the init below in place of SoLoader's own. Starting React Native under test
 * therefore loads nothing, and both arguments go unused.
 */
package com.facebook.react.standin;

import android.content.Context;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The native boundary of the stand-in host: React Native's .so files can't load on the JVM, so
 * SoLoader.init (called by loadReactNative) puts SoLoader in test mode (loadLibrary answers true)
 * and switches React Native's feature flags to their pure-Java accessor.
 */
@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class ShadowSoLoader {
    @Implementation
    public static void init(Context context, ExternalSoMapping mapping) {
        // Test mode is set at init, before any library is asked for.
        SoLoader.setInTestMode();
        // This runs on every init, so each React Native start under test gets the Java flag
        // accessor.
        ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
    }
}
