/*
 * Turns Android key events into "onTVRemoteKey" JavaScript events whose payload carries a key name
 * and an action of "down", "up" or "longPress". handleKeyEvent tracks long-press and repeat state
 * in instance fields and calls transformKeyEvent to name the key from the static maps, applying
 * caps lock and shift. dispatchEvent builds the payload and emitNamedEvent sends it. The
 * constructor stores itself statically for getInstance and merges the letter and symbol maps into
 * KEY_EVENTS_ACTIONS, and the latest d-pad direction is kept statically for synchronous reads.
 */
package com.belsavia.xtvtoolkit;

import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Map;

@ReactModule(name = TvRemoteHandlerModule.NAME)
public class TvRemoteHandlerModule extends ReactContextBaseJavaModule {

    /**
     * Set by the constructor to the most recently built module; null until one is constructed.
     */
    private static TvRemoteHandlerModule instance;
    /**
     * Letter key codes mapped to lowercase names; transformKeyEvent uses membership here to decide
     * when caps lock and shift change the case.
     */
    private static final Map<Integer, String> LETTERS;

    static {
        LETTERS = MapBuilder.<Integer, String>builder()
                .put(KeyEvent.KEYCODE_Q, "q")
                .put(KeyEvent.KEYCODE_W, "w")
                .put(KeyEvent.KEYCODE_E, "e")
                .put(KeyEvent.KEYCODE_R, "r")
                .put(KeyEvent.KEYCODE_T, "t")
                .put(KeyEvent.KEYCODE_Y, "y")
                .put(KeyEvent.KEYCODE_U, "u")
                .put(KeyEvent.KEYCODE_I, "i")
                .put(KeyEvent.KEYCODE_O, "o")
                .put(KeyEvent.KEYCODE_P, "p")
                .put(KeyEvent.KEYCODE_A, "a")
                .put(KeyEvent.KEYCODE_S, "s")
                .put(KeyEvent.KEYCODE_D, "d")
                .put(KeyEvent.KEYCODE_F, "f")
                .put(KeyEvent.KEYCODE_G, "g")
                .put(KeyEvent.KEYCODE_H, "h")
                .put(KeyEvent.KEYCODE_J, "j")
                .put(KeyEvent.KEYCODE_K, "k")
                .put(KeyEvent.KEYCODE_L, "l")
                .put(KeyEvent.KEYCODE_Z, "z")
                .put(KeyEvent.KEYCODE_X, "x")
                .put(KeyEvent.KEYCODE_C, "c")
                .put(KeyEvent.KEYCODE_V, "v")
                .put(KeyEvent.KEYCODE_B, "b")
                .put(KeyEvent.KEYCODE_N, "n")
                .put(KeyEvent.KEYCODE_M, "m")
                .build();
    }

    static {
        // Symbol keys, including numpad variants that share a character with main keys, plus
        // delete named "backspace"; the constructor merges these into KEY_EVENTS_ACTIONS.
        SYMBOLS = MapBuilder.<Integer, String>builder()
                .put(KeyEvent.KEYCODE_BACKSLASH, "\\")
                .put(KeyEvent.KEYCODE_COMMA, ",")
                .put(KeyEvent.KEYCODE_NUMPAD_COMMA, ",")
                .put(KeyEvent.KEYCODE_EQUALS, "=")
                .put(KeyEvent.KEYCODE_NUMPAD_EQUALS, "=")
                .put(KeyEvent.KEYCODE_GRAVE, "`")
                .put(KeyEvent.KEYCODE_LEFT_BRACKET, "[")
                .put(KeyEvent.KEYCODE_RIGHT_BRACKET, "]")
                .put(KeyEvent.KEYCODE_MINUS, "-")
                .put(KeyEvent.KEYCODE_NUMPAD_SUBTRACT, "-")
                .put(KeyEvent.KEYCODE_NUMPAD_ADD, "+")
                .put(KeyEvent.KEYCODE_PLUS, "+")
                .put(KeyEvent.KEYCODE_NUMPAD_DIVIDE, "/")
                .put(KeyEvent.KEYCODE_SLASH, "/")
                .put(KeyEvent.KEYCODE_NUMPAD_DOT, ".")
                .put(KeyEvent.KEYCODE_NUMPAD_MULTIPLY, "*")
                .put(KeyEvent.KEYCODE_STAR, "*")
                .put(KeyEvent.KEYCODE_POUND, "#")
                .put(KeyEvent.KEYCODE_SEMICOLON, ";")
                .put(KeyEvent.KEYCODE_PERIOD, ".")
                .put(KeyEvent.KEYCODE_APOSTROPHE, "'")
                .put(KeyEvent.KEYCODE_SPACE, " ")
                .put(KeyEvent.KEYCODE_DEL, "backspace")
                .build();
    }

    private static final Map<Integer, String> SYMBOLS;

    /**
     * Characters used when shift is held; transformKeyEvent consults this only after handling
     * letters, so shift with KEYCODE_2 yields "@" while a shifted letter never reaches this map.
     */
    private static final Map<Integer, String> SHIFTED_KEYS =
            MapBuilder.<Integer, String>builder()
                    .put(KeyEvent.KEYCODE_BACKSLASH, "|")
                    .put(KeyEvent.KEYCODE_COMMA, "<")
                    .put(KeyEvent.KEYCODE_EQUALS, "+")
                    .put(KeyEvent.KEYCODE_GRAVE, "~")
                    .put(KeyEvent.KEYCODE_LEFT_BRACKET, "{")
                    .put(KeyEvent.KEYCODE_RIGHT_BRACKET, "}")
                    .put(KeyEvent.KEYCODE_MINUS, "_")
                    .put(KeyEvent.KEYCODE_PLUS, "=")
                    .put(KeyEvent.KEYCODE_SLASH, "?")
                    .put(KeyEvent.KEYCODE_SEMICOLON, ":")
                    .put(KeyEvent.KEYCODE_0, ")")
                    .put(KeyEvent.KEYCODE_1, "!")
                    .put(KeyEvent.KEYCODE_2, "@")
                    .put(KeyEvent.KEYCODE_3, "#")
                    .put(KeyEvent.KEYCODE_4, "$")
                    .put(KeyEvent.KEYCODE_5, "%")
                    .put(KeyEvent.KEYCODE_6, "^")
                    .put(KeyEvent.KEYCODE_7, "&")
                    .put(KeyEvent.KEYCODE_8, "*")
                    .put(KeyEvent.KEYCODE_9, "(")
                    .put(KeyEvent.KEYCODE_PERIOD, ">")
                    .put(KeyEvent.KEYCODE_APOSTROPHE, "\"")
                    .build();

    private final ReactContext mReactContext;

    public static final String NAME = "TVRemoteHandler";
    /**
     * Passed to dispatchEvent as the action in place of a KeyEvent action, which makes the payload
     * report "longPress".
     */
    private final int longPressEventKey = 999;
    /**
     * System long-press timeout in milliseconds, compared with how long the tracked key has been
     * held.
     */
    private final long mLongPressedDelta = ViewConfiguration.getLongPressTimeout();
    /**
     * True from the first event of a d-pad or select key until that key is released; while it is
     * set, events for any other key are not dispatched.
     */
    private boolean longPressEventActive = false;
    /**
     * Keeps the long-press event to at most one per hold.
     */
    private boolean longPressEventSent = false;
    /**
     * Code of the key being tracked for long press; it stays as is after release until the next
     * d-pad or select event starts tracking.
     */
    private int longPressKeyCode = -1;
    private static final Map<Integer, String> KEY_EVENTS_ACTIONS;

    /**
     * Last untracked key whose down was dispatched, or -1 after its up; it suppresses repeated
     * downs from a held key.
     */
    private int lastDownKeyCode = -1;

    /**
     * Static and volatile so a value written while handling events is visible to the thread
     * calling getLastDpadDirection; null until the first d-pad down.
     */
    private static volatile String lastDpadDirection = null;

    static {
        // Main table from key code to the name sent to JavaScript; a code missing here and not
        // shifted yields a null name, which dispatchEvent drops. The constructor adds LETTERS and
        // SYMBOLS to it with putAll.
        KEY_EVENTS_ACTIONS = MapBuilder.<Integer, String>builder()

                // Select
                .put(KeyEvent.KEYCODE_DPAD_CENTER, "select")
                .put(KeyEvent.KEYCODE_ENTER, "select")
                .put(KeyEvent.KEYCODE_NUMPAD_ENTER, "select")
                .put(KeyEvent.KEYCODE_BUTTON_SELECT, "select")


                // Back
                .put(KeyEvent.KEYCODE_BACK, "back")


                // Play/Pause
                .put(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "playPause")
                .put(KeyEvent.KEYCODE_MEDIA_PLAY, "play")
                .put(KeyEvent.KEYCODE_MEDIA_PAUSE, "pause")


                // Next/Previous
                .put(KeyEvent.KEYCODE_MEDIA_NEXT, "next")
                .put(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "previous")


                // Rewind/FastForward
                .put(KeyEvent.KEYCODE_MEDIA_REWIND, "rewind")
                .put(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, "fastForward")



                // Record
                .put(KeyEvent.KEYCODE_MEDIA_RECORD, "record")


                // Stop
                .put(KeyEvent.KEYCODE_MEDIA_STOP, "stop")


                .put(KeyEvent.KEYCODE_MEDIA_NEXT, "next")
                .put(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "previous")


                // dpad up
                .put(KeyEvent.KEYCODE_DPAD_UP, "up")
                // dpad right
                .put(KeyEvent.KEYCODE_DPAD_RIGHT, "right")
                // dpad down
                .put(KeyEvent.KEYCODE_DPAD_DOWN, "down")
                // dpad left
                .put(KeyEvent.KEYCODE_DPAD_LEFT, "left")





                .put(KeyEvent.KEYCODE_INFO, "info")
                .put(KeyEvent.KEYCODE_CAPTIONS, "captions")
                .put(KeyEvent.KEYCODE_MENU, "menu") // menu
                .put(KeyEvent.KEYCODE_D, "d")
                // 数字, 0-9
                .put(KeyEvent.KEYCODE_0, "0")
                .put(KeyEvent.KEYCODE_1, "1")
                .put(KeyEvent.KEYCODE_2, "2")
                .put(KeyEvent.KEYCODE_3, "3")
                .put(KeyEvent.KEYCODE_4, "4")
                .put(KeyEvent.KEYCODE_5, "5")
                .put(KeyEvent.KEYCODE_6, "6")
                .put(KeyEvent.KEYCODE_7, "7")
                .put(KeyEvent.KEYCODE_8, "8")
                .put(KeyEvent.KEYCODE_9, "9")
                .put(KeyEvent.KEYCODE_CHANNEL_DOWN, "channelDown")
                .put(KeyEvent.KEYCODE_CHANNEL_UP, "channelUp")
                .put(KeyEvent.KEYCODE_BOOKMARK, "bookmark")
                .build();
    }

    /**
     * Returns the module stored by the last constructor call, or null before any has been built.
     */
    public static TvRemoteHandlerModule getInstance() {
        return instance;
    }

    public TvRemoteHandlerModule(ReactContext reactContext) {
        super();
        mReactContext = reactContext;
        TvRemoteHandlerModule.instance = this;
        // Each construction merges the same letter and symbol entries into the shared static table
        // again, so repeats change nothing; transformKeyEvent relies on this merge to name letter
        // and symbol keys.
        KEY_EVENTS_ACTIONS.putAll(LETTERS);
        KEY_EVENTS_ACTIONS.putAll(SYMBOLS);
    }

    /**
     * Letters are uppercased when exactly one of caps lock and shift is active and stay lowercase
     * when both or neither are, so caps lock plus shift on KEYCODE_A gives "a" and shift alone
     * gives "A". Other keys with shift held take their SHIFTED_KEYS character when one exists;
     * otherwise the KEY_EVENTS_ACTIONS name is returned, which may be null.
     */
    private String transformKeyEvent(KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();
        String keyCodeDescription = KEY_EVENTS_ACTIONS.get(keyCode);
        if (LETTERS.containsKey(keyCode)) {
            // UpperCase when either caps lock is on or shift is pressed
            if (keyEvent.isCapsLockOn() && keyEvent.isShiftPressed()) {
                return keyCodeDescription;
            }
            if (keyEvent.isCapsLockOn() || keyEvent.isShiftPressed()) {
                return keyCodeDescription.toUpperCase();
            }
        }
        // Get the caracter representation of the Symbols keys, if pressed shift
        if (keyEvent.isShiftPressed()) {
            if (SHIFTED_KEYS.containsKey(keyCode)) {
                return SHIFTED_KEYS.get(keyCode);
            }
        }
        return keyCodeDescription;
    }

    /**
     * D-pad and select keys go through long-press tracking: the first event starts it, a later
     * event of the same key held at least the timeout sends one "longPress", and the release sends
     * "up" and ends tracking. D-pad keys send "down" as soon as tracking starts, while a select
     * key sends nothing until release, then "down" and "up" together, or only "up" if "longPress"
     * already went out. Other keys are deduplicated so a held key sends one "down" and one "up".
     */
    public void handleKeyEvent(KeyEvent keyEvent) {
        int keyEventKeyCode = keyEvent.getKeyCode();
        int keyEventAction = keyEvent.getAction();
        long keyEventTime = keyEvent.getEventTime();

        boolean isDPadKey = isDPadEvent(keyEventKeyCode);
        boolean isLongPressRelevant = isDPadKey || isSelectEvent(keyEventKeyCode);

        // The direction is recorded on every d-pad down, including repeats and presses made while
        // another key is tracked, before the long-press logic can drop the event.
        if (keyEventAction == KeyEvent.ACTION_DOWN && isDPadKey) {
            switch (keyEventKeyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    lastDpadDirection = "up";
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    lastDpadDirection = "down";
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    lastDpadDirection = "left";
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    lastDpadDirection = "right";
                    break;
            }
        }

        // 如果长按持续，则忽略后续所有事件，直到按键抬起
        if (longPressEventActive && keyEventKeyCode == longPressKeyCode && keyEventAction == KeyEvent.ACTION_UP) {
            // On a short select press the down was held back when tracking began, so it is sent
            // now, just before the up; d-pad downs were already sent, and after a long press only
            // the up follows.
            if (!longPressEventSent && !isDPadKey) {
                dispatchEvent(transformKeyEvent(keyEvent), KeyEvent.ACTION_DOWN);
            }
            dispatchEvent(transformKeyEvent(keyEvent), keyEventAction);
            longPressEventActive = false;
            longPressEventSent = false;
            return;
        } else if (longPressEventActive && keyEventKeyCode == longPressKeyCode && !longPressEventSent) {
            // Event time and down time share one clock, so this difference is the hold duration;
            // with a 500 ms timeout, a repeat arriving 520 ms after the key went down sends the
            // long press and later repeats send nothing.
            if (keyEventTime - keyEvent.getDownTime() >= mLongPressedDelta) { // 长按超过阈值
                longPressEventSent = true; // 标记长按事件已发送
                dispatchEvent(transformKeyEvent(keyEvent), longPressEventKey);
            }
        }

        // Reached only when nothing is tracked; setting the flag here also keeps the generic
        // dispatch below from sending this same event a second time.
        if (!longPressEventActive && isLongPressRelevant) {
            longPressEventActive = true;
            longPressKeyCode = keyEventKeyCode;
            if(isDPadKey) dispatchEvent(transformKeyEvent(keyEvent), keyEventAction);
        }

        // For untracked keys, a down is sent only when its key differs from the last one sent, so
        // auto-repeat downs are dropped; an up is always sent and resets lastDownKeyCode to -1.
        // Example: A down is sent, an A repeat is dropped, A up is sent, and the next A down is
        // sent again.
        if (!longPressEventActive && (keyEventAction == KeyEvent.ACTION_UP || lastDownKeyCode != keyEventKeyCode)) {
            lastDownKeyCode = keyEventKeyCode;
            if(keyEventAction == KeyEvent.ACTION_UP) lastDownKeyCode = -1;
            dispatchEvent(transformKeyEvent(keyEvent), keyEventAction);
        }
    }


    /**
     * A null name, meaning an unmapped key, sends nothing; ACTION_DOWN maps to "down",
     * longPressEventKey to "longPress", and any other action to "up".
     */
    private void dispatchEvent(String eventType, int eventKeyAction) {
        if (eventType == null) {
            return;
        }

        WritableMap payload = new WritableNativeMap();
        String actionString = "up";
        if (eventKeyAction == KeyEvent.ACTION_DOWN) {
            actionString = "down";
        } else if (eventKeyAction == longPressEventKey) {
            actionString = "longPress";
        }

        payload.putString("eventType", eventType);
        payload.putString("eventKeyAction", actionString);

        emitNamedEvent("onTVRemoteKey", payload);
    }

    /**
     * Sends the payload to JavaScript listeners of eventType through RCTDeviceEventEmitter, and
     * does nothing when the module has no context.
     */
    public void emitNamedEvent(String eventType, WritableMap payload) {
        if (mReactContext != null) {
            mReactContext.getJSModule(
                    DeviceEventManagerModule.RCTDeviceEventEmitter.class
            ).emit(eventType, payload);
        }
    }




    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Blocking and synchronous, so JavaScript receives the value directly rather than through a
     * callback or promise; the result is "up", "down", "left", "right" or null.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getLastDpadDirection() {
        return lastDpadDirection;
    }

    /**
     * Only the four directional keys; DPAD_CENTER counts as a select key instead.
     */
    private boolean isDPadEvent(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
    }

    /**
     * The same four key codes that KEY_EVENTS_ACTIONS maps to "select", each of which gets
     * long-press tracking.
     */
    private boolean isSelectEvent(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                keyCode == KeyEvent.KEYCODE_BUTTON_SELECT ||
                keyCode == KeyEvent.KEYCODE_ENTER;
    }
}
