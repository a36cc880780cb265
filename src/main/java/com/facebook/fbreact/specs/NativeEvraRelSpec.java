/*
 * Declares the JavaScript-facing contract of a React Native native module registered under the
 * name "EvraRel". Every @ReactMethod is abstract, so a concrete subclass supplies the behavior and
 * the bridge routes JavaScript calls to it by method name.
 */
package com.facebook.fbreact.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeEvraRelSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "EvraRel";

  public NativeEvraRelSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    // JavaScript looks up the module by this string, so changing NAME breaks every caller.
    return NAME;
  }

  /**
   * Paired with removeListeners; together they form the listener bookkeeping calls made by React
   * Native's event emitter.
   */
  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void attachReactTree(String rootReactTag);

  @ReactMethod
  public abstract void configure(ReadableMap opts);

  /**
   * The result comes back to JavaScript asynchronously, when the implementation resolves or
   * rejects the promise.
   */
  @ReactMethod
  public abstract void openReporter(Promise promise);

  /**
   * The view tag arrives as a double because JavaScript numbers cross the bridge as doubles.
   */
  @ReactMethod
  public abstract void registerSensitiveRect(double viewTag, ReadableMap rect);

  @ReactMethod
  public abstract void removeListeners(double count);

  @ReactMethod
  public abstract void setExtra(String json);

  @ReactMethod
  public abstract void signalCompanionReportRequestReady(String deviceId);

  @ReactMethod
  public abstract void startCompanion();

  @ReactMethod
  public abstract void stopCompanion();
}
