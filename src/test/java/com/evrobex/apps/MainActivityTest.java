/*
 * Checks MainActivity's behaviour under Robolectric: its startup views and theme, throttling of
 * held D-pad keys before they reach the TvRemoteHandlerModule singleton, back handling by SDK
 * level, and forwarding of new intents to JavaScript. Each test gets a freshly set-up activity,
 * and the React context's jsCalls log records the events sent to JavaScript.
 */
package com.evrobex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.ViewGroup;
import com.belsavia.xtvtoolkit.TvRemoteHandlerModule;
import com.facebook.react.ReactRootView;
import com.facebook.react.standin.StandInReactContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final StandInReactContext js = (StandInReactContext)
            ((MainApplication) activity.getApplication()).getReactHost().getCurrentReactContext();

    /**
     * Down time is 0 and the event time is at; repeat is the repeat count, where 0 marks a fresh
     * press.
     */
    private static KeyEvent dpad(int keyCode, long at, int repeat) {
        return new KeyEvent(0, at, KeyEvent.ACTION_DOWN, keyCode, repeat);
    }

    @Test
    public void startsWithTheSplashScreenOverTheReactRootView() {
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof ReactRootView);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(R.style.AppTheme, activity.getThemeResId());
    }

    @Test
    public void heldDpadRepeatsWithin100msAreSwallowedAndTheRestReachTheRemoteHandler() {
        TvRemoteHandlerModule remote = TvRemoteHandlerModule.getInstance();
        // false means the activity did not swallow the key, so it went on to the remote handler.
        assertFalse(activity.dispatchKeyEvent(dpad(KeyEvent.KEYCODE_DPAD_DOWN, 1000, 0)));
        assertEquals("down", remote.getLastDpadDirection());
        // repeats (of another direction, so that the handler's last direction shows which it saw)
        assertTrue(activity.dispatchKeyEvent(dpad(KeyEvent.KEYCODE_DPAD_UP, 1030, 1)));
        assertTrue(activity.dispatchKeyEvent(dpad(KeyEvent.KEYCODE_DPAD_UP, 1060, 2)));
        assertTrue(activity.dispatchKeyEvent(dpad(KeyEvent.KEYCODE_DPAD_UP, 1090, 3)));
        assertEquals("down", remote.getLastDpadDirection());
        // At 1120 the key is 120 ms after the forwarded press at 1000, although only 30 ms after
        // the repeat at 1090; the window therefore counts from the last forwarded key.
        assertFalse(activity.dispatchKeyEvent(dpad(KeyEvent.KEYCODE_DPAD_UP, 1120, 4)));
        assertEquals("up", remote.getLastDpadDirection());
        // a fresh press is never throttled, however soon it comes
        assertFalse(activity.dispatchKeyEvent(dpad(KeyEvent.KEYCODE_DPAD_LEFT, 1130, 0)));
        assertEquals("left", remote.getLastDpadDirection());
    }

    @Test
    public void backMovesTheTaskBackOnAndroid11AndFinishesFrom12On() {
        // SDK_INT is static final, so reflection fakes Android 11 for one call; the finally block
        // restores 35, so a failure cannot leave the fake level in place.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            activity.onBackPressed();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // On Android 11, back does not finish the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNewIntentSendsItsExtraToJavaScript() {
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("extra", "movie-7"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        // Each new intent emits onIntentChange once, and an intent without the extra sends null.
        assertEquals("RCTDeviceEventEmitter.emit[onIntentChange, movie-7]", js.jsCalls.get(0));
        assertEquals("RCTDeviceEventEmitter.emit[onIntentChange, null]", js.jsCalls.get(1));
    }
}
