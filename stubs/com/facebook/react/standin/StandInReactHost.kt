// Plain stand-in for React Native's host (ReactHostImpl): the JavaScript runtime and renderer
// (Hermes, JSI, Fabric) are native and can't run on the JVM. It keeps the lifecycle that
// ReactActivity drives, hands out surfaces whose view is a ReactRootView, and, once started,
// a StandInReactContext holding the native modules of the packages it was given.
package com.facebook.react.standin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import com.facebook.react.MemoryPressureRouter
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactPackage
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.common.LifecycleState
import com.facebook.react.devsupport.ReleaseDevSupportManager
import com.facebook.react.devsupport.interfaces.DevSupportManager
import com.facebook.react.interfaces.TaskInterface
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.runtime.internal.bolts.Task
import com.facebook.react.uimanager.DisplayMetricsHolder

class StandInReactHost(private val appContext: Context, val packages: List<ReactPackage>) : ReactHost {
  /** The host calls received, in order. */
  val calls = mutableListOf<String>()
  private var context: StandInReactContext? = null
  private var backHandler: DefaultHardwareBackBtnHandler? = null
  private var state = LifecycleState.BEFORE_CREATE
  private var activity: Activity? = null
  private val listeners = mutableListOf<ReactInstanceEventListener>()
  private val beforeDestroy = mutableListOf<() -> Unit>()

  override val lifecycleState: LifecycleState get() = state
  override val currentReactContext: ReactContext? get() = context
  override val devSupportManager: DevSupportManager = ReleaseDevSupportManager()
  override val reactQueueConfiguration: ReactQueueConfiguration? get() = null
  override val memoryPressureRouter: MemoryPressureRouter = MemoryPressureRouter(appContext)

  private fun done(): TaskInterface<Void> = Task.forResult(null)

  /** What the real host does when its instance is up: the context with the packages' modules. */
  override fun start(): TaskInterface<Void> {
    // Only the first start, or the first after destroy, builds a context; later calls return at
    // once. The task is already complete when returned, and no JavaScript bundle is ever loaded,
    // unlike React Native's host.
    if (context == null) {
      calls += "start"
      // As React Native's instance does when its process starts (each start here may be another
      // device configuration): PixelUtil's dp conversions read these.
      DisplayMetricsHolder.initDisplayMetrics(appContext)
      val ctx = StandInReactContext(appContext, packages)
      activity?.let { ctx.onHostResume(it) }
      context = ctx
      listeners.toList().forEach { it.onReactContextInitialized(ctx) }
    }
    return done()
  }

  override fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): ReactSurface {
    calls += "createSurface($moduleName)"
    return Surface(context, moduleName)
  }

  /** JavaScript is not there to handle back, so the default back behaviour runs. */
  override fun onBackPressed(): Boolean {
    calls += "onBackPressed"
    backHandler?.invokeDefaultOnBackPressed()
    return true
  }

  override fun onHostResume(activity: Activity?, defaultBackButtonImpl: DefaultHardwareBackBtnHandler?) {
    backHandler = defaultBackButtonImpl
    onHostResume(activity)
  }
  override fun onHostResume(activity: Activity?) {
    calls += "onHostResume"; state = LifecycleState.RESUMED; this.activity = activity
    if (activity != null) context?.onHostResume(activity)
  }
  override fun onHostLeaveHint(activity: Activity?) { calls += "onHostLeaveHint" }
  override fun onHostPause(activity: Activity?) = onHostPause()
  override fun onHostPause() { calls += "onHostPause"; state = LifecycleState.BEFORE_RESUME; context?.onHostPause() }
  override fun onHostDestroy(activity: Activity?) = onHostDestroy()
  override fun onHostDestroy() {
    calls += "onHostDestroy"; state = LifecycleState.BEFORE_CREATE; this.activity = null; context?.onHostDestroy()
  }

  /**
   * The call is only recorded: the context and its modules stay as they are. React Native's host
   * would tear its instance down and start a new one.
   */
  override fun reload(reason: String): TaskInterface<Void> { calls += "reload"; return done() }
  override fun destroy(reason: String, ex: Exception?): TaskInterface<Void> = destroy(reason, ex) {}
  override fun destroy(reason: String, ex: Exception?, onDestroyFinished: (Boolean) -> Unit): TaskInterface<Void> {
    calls += "destroy"
    beforeDestroy.toList().forEach { it() }
    context?.destroy(); context = null
    onDestroyFinished(true)
    return done()
  }
  override fun invalidate() { calls += "invalidate" }
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    context?.onActivityResult(activity, requestCode, resultCode, data)
  }
  override fun onWindowFocusChange(hasFocus: Boolean) { context?.onWindowFocusChange(hasFocus) }
  override fun onNewIntent(intent: Intent) { calls += "onNewIntent"; context?.onNewIntent(activity, intent) }
  override fun onConfigurationChanged(context: Context) { calls += "onConfigurationChanged" }
  override fun addBeforeDestroyListener(onBeforeDestroy: () -> Unit) { beforeDestroy += onBeforeDestroy }
  override fun removeBeforeDestroyListener(onBeforeDestroy: () -> Unit) { beforeDestroy -= onBeforeDestroy }
  override fun addReactInstanceEventListener(listener: ReactInstanceEventListener) { listeners += listener }
  override fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) { listeners -= listener }

  private inner class Surface(private val ctx: Context, private val name: String) : ReactSurface {
    // ReactDelegate casts the surface's view to ReactRootView and makes it the content view.
    private val root: ReactRootView by lazy { ReactRootView(ctx) }
    private var running = false
    /**
     * Every surface has id 1, the SURFACE_ID that StandInUIManager gives the views it creates,
     * whereas React Native gives each surface its own id.
     */
    override val surfaceID: Int get() = 1
    override val moduleName: String get() = name
    override val isRunning: Boolean get() = running
    override val view: ViewGroup get() = root
    override val context: Context get() = ctx
    override fun prerender(): TaskInterface<Void> = done()
    override fun start(): TaskInterface<Void> {
      calls += "surface.start($name)"; running = true
      return this@StandInReactHost.start()
    }
    override fun stop(): TaskInterface<Void> { calls += "surface.stop"; running = false; return done() }
    override fun clear() {}
    override fun detach() {}
  }
}
