/*
 * Measures the on-screen extent of a React view together with any descendants that overflow it,
 * and returns x, y, width and height in density-independent units through a promise. measureView
 * resolves the tag with getViewForTag and walks the tree with getRecursiveBoundingBox on the UI
 * thread; a tag that does not resolve to a view group resolves the promise with null, and any
 * exception during measuring rejects it with "MEASURE_ERROR".
 */
package com.belsavia.xtvtoolkit;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.UIManagerHelper;

import java.util.Objects;

@ReactModule(name = MeasureModule.NAME)
public class MeasureModule extends ReactContextBaseJavaModule {
    private final ReactContext mReactContext;

  public MeasureModule(ReactContext context) {
    mReactContext = context;
  }

  public static final String NAME = "MeasureModule";

  @ReactMethod
  public void measureView(int tag, Promise promise) {
    UiThreadUtil.runOnUiThread(() -> {
      ViewGroup view = getViewForTag(tag);
      if(view == null) {
        promise.resolve(null);
        return;
      }
      try {
        // The root is measured in its own coordinates, so x and y are offsets from its top-left
        // corner and become negative when a child sticks out above or to the left.
        RectF bb = getRecursiveBoundingBox(view, new Matrix(), true);
        WritableMap res = Arguments.createMap();
        // Pixels are divided by the display density, so a 300 px wide box at density 2 reports a
        // width of 150.
        double density = PixelUtil.getDisplayMetricDensity();
        res.putDouble("x", bb.left / density);
        res.putDouble("y", bb.top / density);
        res.putDouble("width", bb.width() / density);
        res.putDouble("height", bb.height() / density);
        promise.resolve(res);
      } catch (Exception e) {
        promise.reject("MEASURE_ERROR", e);
      }
    });
  }


  /**
   * Each child's rectangle is mapped through its own transform, then shifted by its offset inside
   * the parent, then through the parent's accumulated matrix, and unioned into the parent's box.
   * Example: a 100x100 root with a 40 px wide child at left 80 yields a box spanning 0 to 120
   * horizontally.
   */
  private RectF getRecursiveBoundingBox(final View view, final Matrix addedMatrix, final boolean root) {
    RectF box = new RectF(0, 0, view.getWidth(), view.getHeight());
    Matrix matrix;
    if (root) {
      matrix = new Matrix();
    } else {
      matrix = new Matrix(view.getMatrix());
      matrix.postTranslate(view.getLeft(), view.getTop());
      matrix.postConcat(addedMatrix);
    }

    RectF destination = new RectF();
    matrix.mapRect(destination, box);
    if (view instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) view;
      for (int i = 0; i < vg.getChildCount(); i++) {
        destination.union(getRecursiveBoundingBox(vg.getChildAt(i), matrix, false));
      }
    }
    return destination;
  }

  public ViewGroup getViewForTag(int tag) {
      try {
          // requireNonNull turns a missing UI manager into an exception, which like any other
          // lookup failure returns null; a resolved view that is not a ViewGroup also returns
          // null.
          View view = Objects.requireNonNull(UIManagerHelper.getUIManagerForReactTag(mReactContext, tag)).resolveView(tag);
          if(view instanceof ViewGroup){
              return (ViewGroup) view;
          }else{
              return null;
          }
      } catch (Exception ignored){
          return null;
      }
  }

  @Override
  public String getName() {
    return NAME;
  }
}
