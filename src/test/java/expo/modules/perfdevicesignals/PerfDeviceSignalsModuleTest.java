/*
 * Starts MainActivity under Robolectric and reaches the Expo modules through the React host's
 * current context. Checks that PerfDeviceSignals.getFirstApiLevel gives 0 while
 * ro.product.first_api_level is unset, and 28 once it is set to "28".
 */
package expo.modules.perfdevicesignals;

import static org.junit.Assert.assertEquals;

import com.evrobex.apps.MainActivity;
import com.evrobex.apps.MainApplication;
import expo.modules.ExpoModulesProxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class PerfDeviceSignalsModuleTest {
    @Test
    public void getFirstApiLevelReadsTheSystemPropertyOrGivesZero() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpoModulesProxy expo = ((MainApplication) activity.getApplication()).getReactHost()
                .getCurrentReactContext().getNativeModule(ExpoModulesProxy.class);
        assertEquals(0, expo.callFunction("PerfDeviceSignals", "getFirstApiLevel"));
        // The override is read on the next call, with no restart of the activity.
        ShadowSystemProperties.override("ro.product.first_api_level", "28");
        assertEquals(28, expo.callFunction("PerfDeviceSignals", "getFirstApiLevel"));
    }
}
