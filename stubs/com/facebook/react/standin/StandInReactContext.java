// Plain stand-in for the React context of React Native's host (no JavaScript runtime): it holds
// the native modules of the packages it is handed and records every call that a module makes on
// a JavaScript module (RCTDeviceEventEmitter.emit, ...), since no JavaScript is there to get it.
// As React Native's bridgeless context, it hands views the event dispatcher of its renderer.
package com.facebook.react.standin;

import android.content.Context;
import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.bridge.queue.MessageQueueThreadSpec;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.EventDispatcherProvider;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInReactContext extends ReactApplicationContext implements EventDispatcherProvider {
    /** Each call made on a JavaScript module, as "Module.method[args]". */
    public final List<String> jsCalls = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final List<ReactPackage> packages;
    private final StandInUIManager uiManager;

    public StandInReactContext(Context base, List<ReactPackage> packages) {
        super(base);
        this.packages = packages;
        this.uiManager = new StandInUIManager(this, packages);
        // React Native's queues (UI, native modules, JavaScript), all on the main thread: no
        // JavaScript thread runs here. The renderer's view contexts take them from this one.
        MessageQueueThreadSpec main = MessageQueueThreadSpec.mainThreadSpec();
        initializeMessageQueueThreads(ReactQueueConfigurationImpl.create(new ReactQueueConfigurationSpec(main, main), this::handleException));
        // Modules of plain packages are built at once (as the bridge did); those of
        // BaseReactPackage, React Native's own among them, when first asked for.
        for (ReactPackage p : packages) {
            if (p instanceof BaseReactPackage) continue;
            for (NativeModule m : p.createNativeModules(this)) modules.put(m.getName(), m);
        }
    }

    @SuppressWarnings("unchecked")
    @Override public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        // Where React Native would pass the call on to JavaScript, this proxy only records it and
        // returns null; for example, emit("x", null) on RCTDeviceEventEmitter is stored as
        // RCTDeviceEventEmitter.emit[x, null], and a method called with no arguments ends in
        // "null". Object methods are answered here and not recorded, with toString giving the
        // module's simple name.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("toString") ? type.getSimpleName() : null;
            jsCalls.add(type.getSimpleName() + "." + m.getName() + Arrays.deepToString(args));
            return null;
        });
    }

    @Override public <T extends NativeModule> boolean hasNativeModule(Class<T> type) { return getNativeModule(type) != null; }
    @Override public Collection<NativeModule> getNativeModules() { return modules.values(); }

    @SuppressWarnings("unchecked")
    @Override public <T extends NativeModule> T getNativeModule(Class<T> type) {
        for (NativeModule m : modules.values()) if (type.isInstance(m)) return (T) m;
        ReactModule annotation = type.getAnnotation(ReactModule.class);
        NativeModule m = annotation == null ? null : getNativeModule(annotation.name());
        return type.isInstance(m) ? (T) m : null;
    }

    @Override public synchronized NativeModule getNativeModule(String name) {
        NativeModule found = modules.get(name);
        if (found != null) return found;
        for (ReactPackage p : packages) {
            if (!(p instanceof BaseReactPackage)) continue;
            BaseReactPackage base = (BaseReactPackage) p;
            ReactModuleInfo info = base.getReactModuleInfoProvider().getReactModuleInfos().get(name);
            if (info == null) continue;
            found = base.getModule(name, this);
            if (found != null) {
                modules.put(name, found);
                return found;
            }
        }
        return null;
    }

    @Override public CatalystInstance getCatalystInstance() { throw new UnsupportedOperationException("no bridge in the stand-in host"); }
    @Override public boolean hasActiveCatalystInstance() { return false; }
    @Override public boolean hasActiveReactInstance() { return true; }
    @Override public boolean hasCatalystInstance() { return false; }
    @Override public boolean hasReactInstance() { return true; }
    @Override public void destroy() {
        for (NativeModule m : modules.values()) m.invalidate();
    }
    /** No JavaScript is there to show an error: it is thrown, as a release host without a handler would. */
    @Override public void handleException(Exception e) { throw new RuntimeException(e); }
    @Override public boolean isBridgeless() { return true; }
    /**
     * There is no runtime, so this holder is null here, as is the call invoker holder below; React
     * Native's bridgeless context hands out those of its running instance.
     */
    @Override public JavaScriptContextHolder getJavaScriptContextHolder() { return null; }
    @Override public CallInvokerHolder getJSCallInvokerHolder() { return null; }
    @Override public UIManager getFabricUIManager() { return uiManager; }
    @Override public EventDispatcher getEventDispatcher() { return uiManager.getEventDispatcher(); }
    @Override public String getSourceURL() { return null; }
    @Override public void registerSegment(int segmentId, String path, Callback callback) {}
}
