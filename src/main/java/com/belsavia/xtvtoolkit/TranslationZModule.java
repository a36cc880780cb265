/*
 * Lets JavaScript set a native view's translationZ by React tag, which changes its drawing order
 * and shadow depth relative to its siblings.
 */
package com.belsavia.xtvtoolkit;

import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.UIManagerHelper;

import java.util.Objects;

@ReactModule(name = TranslationZModule.NAME)
public class TranslationZModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext mReactContext;

    public TranslationZModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }

    public static final String NAME = "TranslationZModule";

    @ReactMethod
    public void setTranslationZ(final int reactTag, final float z) {
        // The lookup and the change run on the UI thread; an unknown tag, a missing UI manager or
        // any other failure is silently swallowed, so JavaScript gets no signal either way. z goes
        // to View.setTranslationZ unchanged, so it is in pixels.
        UiThreadUtil.runOnUiThread(() -> {
            try {
                View view =  Objects.requireNonNull(UIManagerHelper.getUIManagerForReactTag(mReactContext, reactTag)).resolveView(reactTag);
                if(view != null){
                  view.setTranslationZ(z);
                }
            } catch (Exception ignored) {
            }
        });
    }

    @Override
    public String getName() {
        return NAME;
    }

}
