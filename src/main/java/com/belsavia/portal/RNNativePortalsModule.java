/*
 * Native module registered with React Native under the name "RNNativePortals"; it exposes no
 * methods to JavaScript and only keeps the application context it is given.
 */
package com.belsavia.portal;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RNNativePortalsModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext reactContext;


  public RNNativePortalsModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "RNNativePortals";
  }

}
