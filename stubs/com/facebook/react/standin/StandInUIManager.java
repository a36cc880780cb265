// Plain stand-in for React Native's renderer (FabricUIManager, native): the views it knows are
// those in the current activity's window, found by their react tag (a view's id, as Fabric sets it),
// and those it created itself. Its view managers come from the packages of the host, as React
// Native's bridgeless resolver makes them; its event dispatcher records the events that views
// dispatch, since no JavaScript is there to get them.
package com.facebook.react.standin;

import android.app.Activity;
import android.view.View;
import com.facebook.react.ReactPackage;
import com.facebook.react.ViewManagerOnDemandReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.bridge.UIManagerListener;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.touch.JSResponderHandler;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.facebook.react.uimanager.ViewManagerResolver;
import com.facebook.react.uimanager.events.BatchEventDispatchedListener;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.EventDispatcherListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInUIManager implements UIManager {
    /** The surface that the stand-in host's ReactActivity shows. */
    static final int SURFACE_ID = 1;
    /** Each event dispatched by a view, as "eventName[reactTag]". */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final ReactApplicationContext context;
    private final List<ReactPackage> packages;
    private final ViewManagerRegistry viewManagers = new ViewManagerRegistry(new Resolver());
    private final Map<Integer, View> createdViews = new HashMap<>();
    private final Map<Integer, ViewManager<?, ?>> managerOfView = new HashMap<>();
    private final JSResponderHandler responderHandler = new JSResponderHandler();

    public StandInUIManager(ReactApplicationContext context, List<ReactPackage> packages) {
        this.context = context;
        this.packages = packages;
    }

    @Override public View resolveView(int reactTag) {
        Activity activity = context.getCurrentActivity();
        View view = activity == null ? null : activity.getWindow().getDecorView().findViewById(reactTag);
        return view != null ? view : createdViews.get(reactTag);
    }

    /** The view manager of a component name (throws for a name no package registers). */
    public ViewManager<?, ?> getViewManager(String componentName) { return viewManagers.get(componentName); }

    /** What the renderer does to mount a component: its manager makes the view with its tag and props. */
    @SuppressWarnings("unchecked")
    public <T extends View> T createView(String componentName, int reactTag, ReadableMap props) {
        ThemedReactContext themed = new ThemedReactContext(context, context.getCurrentActivity(), null, SURFACE_ID);
        ViewManager<?, ?> manager = getViewManager(componentName);
        // No state wrapper is passed (null), so views get no Fabric state, as the renderer would
        // give components that have state.
        View view = manager.createView(reactTag, themed, new ReactStylesDiffMap(props), null, responderHandler);
        createdViews.put(reactTag, view);
        managerOfView.put(reactTag, manager);
        return (T) view;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public void synchronouslyUpdateViewOnUIThread(int reactTag, ReadableMap props) {
        ((ViewManager) managerOfView.get(reactTag)).updateProperties(createdViews.get(reactTag), new ReactStylesDiffMap(props));
    }

    private final EventDispatcher eventDispatcher = new EventDispatcher() {
        // Only the event's name and view tag are recorded, so nothing reaches JavaScript. The
        // listeners added below are dropped, so no EventDispatcherListener is ever told of an
        // event, as it would be by React Native's dispatcher.
        @Override public void dispatchEvent(Event<?> event) { events.add(event.getEventName() + "[" + event.getViewTag() + "]"); }
        @Override public void dispatchAllEvents() {}
        @Override public void addListener(EventDispatcherListener listener) {}
        @Override public void removeListener(EventDispatcherListener listener) {}
        @Override public void addBatchEventDispatchedListener(BatchEventDispatchedListener listener) {}
        @Override public void removeBatchEventDispatchedListener(BatchEventDispatchedListener listener) {}
        @Override public void onCatalystInstanceDestroyed() {}
    };

    @Override public EventDispatcher getEventDispatcher() { return eventDispatcher; }

    @Override public <T extends View> int addRootView(T rootView, WritableMap initialProps) { return rootView.getId(); }
    @Override public <T extends View> int startSurface(T rootView, String moduleName, WritableMap initialProps, int widthMeasureSpec, int heightMeasureSpec) { return rootView.getId(); }
    @Override public void stopSurface(int surfaceId) {}
    @Override public void updateRootLayoutSpecs(int rootTag, int widthMeasureSpec, int heightMeasureSpec, int offsetX, int offsetY) {}
    /**
     * Commands are dropped, even for views created here. React Native's renderer hands them to the
     * view's manager (receiveCommand).
     */
    @Override public void dispatchCommand(int reactTag, int commandId, ReadableArray commandArgs) {}
    @Override public void dispatchCommand(int reactTag, String commandId, ReadableArray commandArgs) {}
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

    /** As React Native's bridgeless resolver: the first package that makes the manager on demand, else the packages that make all theirs at once. */
    private final class Resolver implements ViewManagerResolver {
        private Map<String, ViewManager<?, ?>> eager;

        @Override public ViewManager<?, ?> getViewManager(String name) {
            for (ReactPackage p : packages) {
                if (!(p instanceof ViewManagerOnDemandReactPackage)) continue;
                ViewManager<?, ?> m = ((ViewManagerOnDemandReactPackage) p).createViewManager(context, name);
                if (m != null) return m;
            }
            return eager().get(name);
        }

        @Override public Collection<String> getViewManagerNames() {
            List<String> names = new ArrayList<>(eager().keySet());
            for (ReactPackage p : packages) {
                if (p instanceof ViewManagerOnDemandReactPackage) names.addAll(((ViewManagerOnDemandReactPackage) p).getViewManagerNames(context));
            }
            return names;
        }

        private Map<String, ViewManager<?, ?>> eager() {
            if (eager == null) {
                eager = new LinkedHashMap<>();
                for (ReactPackage p : packages) {
                    if (p instanceof ViewManagerOnDemandReactPackage) continue;
                    for (ViewManager<?, ?> m : p.createViewManagers(context)) eager.put(m.getName(), m);
                }
            }
            return eager;
        }
    }
}
