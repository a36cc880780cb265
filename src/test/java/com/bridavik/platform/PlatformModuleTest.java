/*
 * Checks how the platform module's isVR and isTablet answers follow the device's screen, its VR
 * feature and an installed VR package, all changed within one test through Robolectric's
 * qualifiers and package manager shadow.
 */
package com.bridavik.platform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import com.evrobex.apps.MainActivity;
import com.evrobex.apps.MainApplication;
import com.facebook.react.bridge.PromiseImpl;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PlatformModuleTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final PlatformModule platform = ((MainApplication) activity.getApplication()).getReactHost()
            .getCurrentReactContext().getNativeModule(PlatformModule.class);
    private final ShadowPackageManager packages = shadowOf(activity.getPackageManager());

    /** "isVR isTablet" as JavaScript gets them from the two promises. */
    private String answers() {
        List<Object> got = new ArrayList<>();
        // Both promises must settle before they return, or got.get(0) fails; a rejection's first
        // argument lands in the same list.
        platform.isVR(new PromiseImpl(a -> got.add(a[0]), a -> got.add(a[0])));
        platform.isTablet(new PromiseImpl(a -> got.add(a[0]), a -> got.add(a[0])));
        return got.get(0) + " " + got.get(1);
    }

    @Test
    public void aLargeScreenIsATabletUnlessAVrFeatureOrPackageIsPresent() {
        assertEquals("false false", answers()); // a phone-sized (normal) screen
        // A 960 by 540 dp landscape TV screen counts as a tablet, not VR.
        RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television-xhdpi"); // a 1080p TV
        assertEquals("false true", answers());
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
        assertEquals("false true", answers());
        // The high-performance VR feature makes the device VR and stops it counting as a tablet,
        // though the large screen stays.
        packages.setSystemFeature(PackageManager.FEATURE_VR_MODE_HIGH_PERFORMANCE, true);
        assertEquals("true false", answers());
        packages.setSystemFeature(PackageManager.FEATURE_VR_MODE_HIGH_PERFORMANCE, false);
        assertEquals("false true", answers());
        // With the feature off again, only the package named below makes the device VR, with the
        // same effect on isTablet.
        PackageInfo vrCore = new PackageInfo();
        vrCore.packageName = "com.google.vr.vrcore";
        packages.installPackage(vrCore);
        assertEquals("true false", answers());
    }
}
