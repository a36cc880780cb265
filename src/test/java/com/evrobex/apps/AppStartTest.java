/*
 * Checks what MainApplication.onCreate has set up by the time Robolectric hands over the
 * application: a React key-event flag, the Bugsnag client configuration, the Expo lifecycle
 * callback, Fabric, and the exact list of packages the React host was built from. No activity is
 * needed, because Robolectric creates the application and runs onCreate before the test body.
 */
package com.evrobex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alrono.RecommendationsPackage;
import com.belsavia.portal.RNNativePortalsPackage;
import com.belsavia.xtvtoolkit.XtvToolkitPackage;
import com.belsavia.xtvtoolkit.scrollfix.SafeScrollViewPackage;
import com.brentvatne.react.VideoCacheManagerPackage;
import com.bridavik.platform.PlatformPackage;
import com.bugsnag.android.Bugsnag;
import com.evrarel.rn.EvraRelPackage;
import com.bugsnag.android.internal.ImmutableConfig;
import com.facebook.react.ReactPackage;
import com.facebook.react.config.ReactFeatureFlags;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.standin.StandInReactHost;
import expo.modules.ApplicationLifecycleDispatcher;
import expo.modules.ExpoModulesPackage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void onCreateRunsEveryStartStepAndBuildsTheHostFromPackageList() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

        assertTrue(ReactFeatureFlags.enableKeyDownEvents);
        // immutableConfig is a private field of the client, so it is read by reflection; renaming
        // the field breaks this only at run time.
        ImmutableConfig config = ReflectionHelpers.getField(Bugsnag.getClient(), "immutableConfig");
        assertEquals(2000L, config.getLaunchDurationMillis());
        // The stages are compared as sets, so their order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("production", "staging")), new HashSet<>(config.getEnabledReleaseStages()));
        // Not debuggable under Robolectric, so the stage is production and the app's rule sends errors.
        assertEquals("production", config.getReleaseStage());
        assertEquals("http://127.0.0.1:9/notify", config.getEndpoints().getNotify());
        assertTrue(ApplicationLifecycleDispatcher.calls.contains("onApplicationCreate(MainApplication)"));
        assertTrue(DefaultNewArchitectureEntryPoint.getFabricEnabled());

        List<Class<?>> packages = new ArrayList<>();
        for (ReactPackage p : ((StandInReactHost) app.getReactHost()).getPackages()) packages.add(p.getClass());
        // Compared as a List, so adding, dropping or reordering a package fails the test.
        assertEquals(Arrays.asList(SafeScrollViewPackage.class, MainReactPackage.class,
                RecommendationsPackage.class, XtvToolkitPackage.class, RNNativePortalsPackage.class, PlatformPackage.class,
                VideoCacheManagerPackage.class, EvraRelPackage.class, ExpoModulesPackage.class), packages);
    }
}
