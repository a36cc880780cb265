// Plain stand-in for React Native's renderer (FabricUIManager, native): the views it knows are
// those in the current activity's window, found by their react tag (a view's id, as Fabric sets it).
package com.facebook.react.standin;

import android.app.Activity;
import android.view.View;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.bridge.UIManagerListener;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.EventDispatcher;
import java.util.Collections;
import java.util.Map;

public class StandInUIManager implements UIManager {
    private final ReactContext context;

    public StandInUIManager(ReactContext context) { this.context = context; }

    @Override public View resolveView(int reactTag) {
        Activity activity = context.getCurrentActivity();
        return activity == null ? null : activity.getWindow().getDecorView().findViewById(reactTag);
    }

    @Override public EventDispatcher getEventDispatcher() {
        throw new UnsupportedOperationException("no event dispatcher in the stand-in renderer");
    }

    @Override public <T extends View> int addRootView(T rootView, WritableMap initialProps) { return rootView.getId(); }
    @Override public <T extends View> int startSurface(T rootView, String moduleName, WritableMap initialProps, int widthMeasureSpec, int heightMeasureSpec) { return rootView.getId(); }
    @Override public void stopSurface(int surfaceId) {}
    @Override public void updateRootLayoutSpecs(int rootTag, int widthMeasureSpec, int heightMeasureSpec, int offsetX, int offsetY) {}
    @Override public void dispatchCommand(int reactTag, int commandId, ReadableArray commandArgs) {}
    @Override public void dispatchCommand(int reactTag, String commandId, ReadableArray commandArgs) {}
    @Override public void synchronouslyUpdateViewOnUIThread(int reactTag, ReadableMap props) {}
    @Override public void sendAccessibilityEvent(int reactTag, int eventType) {}
    @Override public void addUIManagerEventListener(UIManagerListener listener) {}
    @Override public void removeUIManagerEventListener(UIManagerListener listener) {}
    @Override public void receiveEvent(int reactTag, String eventName, WritableMap event) {}
    @Override public void receiveEvent(int surfaceId, int reactTag, String eventName, WritableMap event) {}
    @Override public String resolveCustomDirectEventName(String eventName) { return eventName; }
    @Override public void initialize() {}
    @Override public void invalidate() {}
    @Override public void markActiveTouchForTag(int surfaceId, int reactTag) {}
    @Override public void sweepActiveTouchForTag(int surfaceId, int reactTag) {}
    @Override public void profileNextBatch() {}
    @Override public Map<String, Long> getPerformanceCounters() { return Collections.emptyMap(); }
}
