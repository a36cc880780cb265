/*
 * Robolectric tests for the TV toolkit's native side, each driving the real activity and reading
 * what reaches JavaScript. Key events go through the activity and are read back as onTVRemoteKey
 * emits recorded on the React context. Views get react tags as ids and fixed layouts so the
 * modules can find them by tag and compute boxes. The focus-container and scroll-view tests create
 * views through the UI manager's registered view managers, add them under the root view, then run
 * the main looper so posted work finishes before focus is moved.
 */
package com.belsavia.xtvtoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import com.belsavia.xtvtoolkit.scrollfix.SafeReactScrollView;
import com.evrobex.apps.MainActivity;
import com.evrobex.apps.MainApplication;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.standin.StandInReactContext;
import com.facebook.react.standin.StandInUIManager;
import com.facebook.react.uimanager.BackgroundStyleApplicator;
import com.facebook.react.uimanager.LengthPercentage;
import com.facebook.react.uimanager.LengthPercentageType;
import com.facebook.react.uimanager.style.BorderRadiusProp;
import com.facebook.react.views.view.ReactViewGroup;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class XtvToolkitTest {
    /**
     * JUnit makes a new instance for every test, so each test gets a freshly set-up activity,
     * React context and UI manager from these initialisers.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final StandInReactContext js = (StandInReactContext)
            ((MainApplication) activity.getApplication()).getReactHost().getCurrentReactContext();
    private final StandInUIManager ui = (StandInUIManager) js.getFabricUIManager();
    /**
     * The first child of the content frame is the root view that the tests add their views under.
     */
    private final ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    private final View[] items = new View[3];

    /**
     * KeyEvent takes the down time first, then the event time, action, code, repeat count and meta
     * state; dispatching through the activity lets its key handling see the event as a device key
     * would.
     */
    private void key(int action, int code, long downTime, long at, int repeat, int meta) {
        activity.dispatchKeyEvent(new KeyEvent(downTime, at, action, code, repeat, meta));
    }

    /**
     * Mirrors a held key: a first down at 0 ms, an auto-repeat down at 600 ms with repeat count 1,
     * and the up at 700 ms, all sharing down time 0.
     */
    private void press(int code, int meta) {
        key(KeyEvent.ACTION_DOWN, code, 0, 0, 0, meta);
        key(KeyEvent.ACTION_DOWN, code, 0, 600, 1, meta);
        key(KeyEvent.ACTION_UP, code, 0, 700, 0, meta);
    }

    /** The onTVRemoteKey events sent to JavaScript, as "eventType eventKeyAction". */
    private List<String> remoteKeys() {
        List<String> keys = new ArrayList<>();
        for (String call : js.jsCalls) {
            // Keeps only remote-key emits; other JavaScript calls on the context are ignored.
            if (call.startsWith("RCTDeviceEventEmitter.emit[onTVRemoteKey, ")) {
                // The pattern needs eventKeyAction before eventType in the map's text and the call
                // to end with "}]"; for example a call ending "{eventKeyAction=down,
                // eventType=right}]" becomes "right down".
                keys.add(call.replaceAll(".*eventKeyAction=(\\w+), eventType=(.+)}]", "$2 $1"));
            }
        }
        return keys;
    }

    /** A view with a react tag, at a place in its parent (as the renderer lays views out). */
    private static <T extends View> T at(T view, int tag, int left, int top, int right, int bottom) {
        // The id doubles as the react tag the modules look views up by, and layout() sets the
        // frame without a layout pass.
        view.setId(tag);
        view.layout(left, top, right, bottom);
        return view;
    }

    /** A focus container (tag 40) from the registered manager, with three items in a row and a view (48) below it. */
    private View containerWithItems(JavaOnlyMap props) {
        // The container spans 0..300 by 0..100; items 41, 42 and 43 sit at x 0, 100 and 200, each
        // 100 square, and view 48 lies at y 200..300, under the first item.
        ReactViewGroup container = at(ui.createView("FocusContainerView", 40, props), 40, 0, 0, 300, 100);
        for (int i = 0; i < 3; i++) container.addView(items[i] = at(new View(activity), 41 + i, i * 100, 0, i * 100 + 100, 100));
        View below = at(new View(activity), 48, 0, 200, 100, 300);
        root.addView(container);
        root.addView(below);
        // Without this, requestFocus on these plain views would return false.
        for (View v : new View[] {below, items[0], items[1], items[2]}) v.setFocusableInTouchMode(true);
        // Runs whatever the manager or views posted to the main looper, so props and focus hooks
        // are in place before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
        return below;
    }

    @Test
    public void remoteKeysReachJavaScriptByName() {
        // The expected list holds down and up for play/pause and backspace, and "A", "b" and "@"
        // for shifted A, shift plus caps lock B, and shifted 2. ENTER gives "select longPress"
        // then "select up" from the 600 ms repeat, while a DPAD_CENTER press with no repeat gives
        // "select down" and "select up".
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        press(KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON);
        press(KeyEvent.KEYCODE_B, KeyEvent.META_SHIFT_ON | KeyEvent.META_CAPS_LOCK_ON);
        press(KeyEvent.KEYCODE_2, KeyEvent.META_SHIFT_ON);
        press(KeyEvent.KEYCODE_DEL, 0);
        press(KeyEvent.KEYCODE_ENTER, 0);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0, 0, 0, 0);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0, 100, 0, 0);
        assertEquals(Arrays.asList("playPause down", "playPause up", "A down", "A up", "b down", "b up",
                "@ down", "@ up", "backspace down", "backspace up", "select longPress", "select up",
                "select down", "select up"), remoteKeys());
    }

    @Test
    public void aHeldDpadKeyGivesDownAtOnceAndLongPressOnlyAfterTheLongPressTimeout() {
        // Times are absolute: the repeat at 1150 ms, 150 ms in, adds nothing; the repeat at 1600
        // ms, 600 ms in, adds longPress; the one at 1800 ms adds nothing more; the up gives "right
        // up".
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 1000, 1000, 0, 0);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 1000, 1150, 1, 0);
        assertEquals(Arrays.asList("right down"), remoteKeys());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 1000, 1600, 2, 0);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 1000, 1800, 3, 0);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 1000, 1850, 0, 0);
        assertEquals(Arrays.asList("right down", "right longPress", "right up"), remoteKeys());
        // The module keeps the last direction pressed, and it is still "right" after the key is
        // let go.
        assertEquals("right", js.getNativeModule(TvRemoteHandlerModule.class).getLastDpadDirection());

        // A second key pressed and let go while the first is held neither ends its press nor starts another.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 2000, 2000, 0, 0);
        // DOWN is pressed and released while UP is held: neither emits, and UP's own up still
        // follows its down; LEFT then starts a new press.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 2050, 2050, 0, 0);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN, 2050, 2100, 0, 0);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, 2000, 2200, 0, 0);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 2300, 2300, 0, 0);
        assertEquals(Arrays.asList("right down", "right longPress", "right up", "up down", "up up", "left down"), remoteKeys());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void measureGivesTheBoxOfAGroupsChildrenThroughTheirTransformsInDp() {
        // At xhdpi one dp is 2 px; the group's frame is at 10,10, yet the box below is in the
        // group's own coordinates.
        ReactViewGroup group = at(new ReactViewGroup(activity), 20, 10, 10, 110, 110);
        group.addView(at(new View(activity), 21, -20, -10, 20, 30));
        View moved = at(new View(activity), 22, 50, 60, 150, 100);
        moved.setTranslationX(20);
        group.addView(moved);
        root.addView(group);
        List<Object> results = new ArrayList<>();
        for (int tag : new int[] {20, 21, 99}) {
            // The resolve callback adds the value and the reject callback adds the whole argument
            // array, so a null in results is a resolve with null, not a rejection.
            js.getNativeModule(MeasureModule.class).measureView(tag, new PromiseImpl(a -> results.add(a[0]), a -> results.add(a)));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Child 21 spans -20..20 by -10..30, and child 22, shifted 20 right, spans 70..170 by
        // 60..100; their union is -20..170 by -10..100, which is -10, -5, 95 wide and 55 high in
        // dp. A childless view (21) and an unknown tag (99) both resolve null.
        assertEquals(Arrays.asList(JavaOnlyMap.of("x", -10.0, "y", -5.0, "width", 95.0, "height", 55.0), null, null), results);
    }

    @Test
    public void translationZSetsTheElevationOfTheTaggedView() {
        View view = at(new View(activity), 30, 0, 0, 10, 10);
        root.addView(view);
        js.getNativeModule(TranslationZModule.class).setTranslationZ(30, 12f);
        // An unknown tag leaves every view alone and throws nothing.
        js.getNativeModule(TranslationZModule.class).setTranslationZ(99, 5f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12f, view.getTranslationZ(), 0);
    }

    @Test
    public void focusContainerTellsWhenFocusEntersAndLeavesIt() {
        // Focus enters at item 0, moves to item 2 inside the container and then leaves for view
        // 48, giving exactly one focus and one blur event, both for tag 40.
        View below = containerWithItems(JavaOnlyMap.of("borderRadius", 8.0));
        items[0].requestFocus();
        items[2].requestFocus();
        below.requestFocus();
        assertEquals(Arrays.asList("topContainerFocus[40]", "topContainerBlur[40]"), ui.events);
        // The borderRadius prop given at creation is applied as an 8-point radius on the view
        // resolved by tag 40.
        assertEquals(new LengthPercentage(8, LengthPercentageType.POINT),
                BackgroundStyleApplicator.getBorderRadius(ui.resolveView(40), BorderRadiusProp.BORDER_RADIUS));
    }

    @Test
    public void focusContainerTrapsRedirectsByTagAndReturnsFocusToItsLastChild() {
        View below = containerWithItems(JavaOnlyMap.of("autoFocus", true, "trapFocusLeft", true, "nextFocusDownTag", 48.0));
        items[0].requestFocus();
        // With trapFocusLeft, a left search from the leftmost item returns that same item, so
        // focus does not leave the container.
        assertSame(items[0], items[0].focusSearch(View.FOCUS_LEFT));
        // nextFocusDownTag 48 sends a down search to the view with that tag.
        assertSame(below, items[0].focusSearch(View.FOCUS_DOWN));
        items[2].requestFocus();
        below.requestFocus();
        // back up from below: the container takes focus as one and gives it to the item focused last
        below.focusSearch(View.FOCUS_UP).requestFocus(View.FOCUS_UP);
        // Item 2 had focus last before focus left, so it gets focus back, not item 0, which lies
        // right above view 48.
        assertTrue(items[2].isFocused());
        // With tvFocusable off, the container no longer lets its items take focus.
        ui.synchronouslyUpdateViewOnUIThread(40, JavaOnlyMap.of("tvFocusable", false));
        below.requestFocus();
        assertFalse(items[1].requestFocus());
    }

    @Test
    public void theScrollViewRegisteredUnderTheStockNameSkipsScrollingForAViewOutsideIt() {
        // Creating "RCTScrollView" through the UI manager returns a SafeReactScrollView, so the
        // stock name is bound to it.
        SafeReactScrollView scroll = at(ui.createView("RCTScrollView", 50, new JavaOnlyMap()), 50, 0, 0, 100, 300);
        ReactViewGroup content = at(new ReactViewGroup(activity), 51, 0, 0, 100, 1000);
        View item = at(new View(activity), 52, 0, 800, 100, 900);
        View outside = at(new View(activity), 53, 0, 400, 100, 500);
        content.addView(item);
        scroll.addView(content);
        root.addView(scroll);
        root.addView(outside);
        shadowOf(Looper.getMainLooper()).idle();
        // View 53 is a sibling of the scroll view, not inside it; asking to scroll to it leaves
        // the scroll position at 0 and throws nothing.
        scroll.requestChildFocus(content, outside);
        assertEquals(0, scroll.getScrollY());
        // Item 52 sits at 800..900 in content shown through a 300 px tall window, so focusing it
        // must scroll down.
        scroll.requestChildFocus(content, item);
        assertTrue(scroll.getScrollY() > 0);
    }
}
