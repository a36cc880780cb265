/*
 * Wraps the Google IMA SDK to load, queue, start and tear down ad managers inside a black overlay
 * layout added to the ads container. initAdsLoader builds the overlay, display container and
 * loader once, and each loaded manager then arrives through onAdsManagerLoaded. There it either
 * becomes the active adsManager or waits in pendingAdsManagers, in arrival order, until
 * switchAdsManager promotes it. startAds only records startPending when no manager is active, so
 * whichever path later installs a manager starts it. showAds and showContent swap visibility
 * between the overlay and the content player's SurfaceViews, and release undoes the setup so
 * initAdsLoader can build it again.
 */
package com.valsafen.android.internal.ads.ima

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdProgressInfo
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings
import com.google.ads.interactivemedia.v3.api.AdsRequest
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.valsafen.android.ads.ima.R
import com.valsafen.android.api.ads.OmidFriendlyObstruction
import com.valsafen.android.internal.util.Logger2
import com.valsafen.android.internal.util.TimeConverter

internal class ImaAdController(
    context: Context,
    private val imaSdkSettings: ImaSdkSettings,
    private val adsContainer: FrameLayout,
    private val contentPlayerContainer: FrameLayout,
    private val adErrorListener: AdErrorEvent.AdErrorListener,
    private val adEventListener: AdEvent.AdEventListener
) {
    companion object {
        @JvmStatic
        fun setSurfaceViewsVisibility(viewGroup: ViewGroup, newVisibility: Int) {
            // Recurses depth-first into every child group, so SurfaceViews nested at any depth are
            // reached; other leaf views are left untouched.
            for (i in 0 until viewGroup.childCount) {
                val v = viewGroup.getChildAt(i)
                if (v is SurfaceView) {
                    if (v.visibility != newVisibility) {
                        v.visibility = newVisibility
                    }
                } else if (v is ViewGroup) {
                    setSurfaceViewsVisibility(v, newVisibility);
                }
            }
        }

        /**
         * The first manager, loaded while none is active, gets the controller's listeners and is
         * initialised with preloading enabled on the shared settings object. It becomes active and
         * starts at once if startAds was called earlier. A manager loaded while another is active
         * is queued uninitialised with its settings for switchAdsManager. The outer listener is
         * told in both branches.
         */
        @JvmStatic
        fun onAdsManagerLoaded(
            adsController: ImaAdController,
            adsRenderingSettings: AdsRenderingSettings?,
            listener: AdsLoader.AdsLoadedListener,
            event: AdsManagerLoadedEvent
        ) {
            // A null manager ends handling here, and the outer listener is not notified.
            val m = event.adsManager ?: return
            if (adsController.adsManager == null) {
                m.addAdEventListener(adsController.adEventListener)
                m.addAdErrorListener(adsController.adErrorListener)
                adsRenderingSettings?.setEnablePreloading(true)
                if (adsRenderingSettings != null) {
                    m.init(adsRenderingSettings)
                } else {
                    m.init()
                }
                // re-check: adsManager may have been set during m.init()
                if (adsController.adsManager != m) {
                    adsController.adsManager = m
                    if (adsController.startPending) {
                        adsController.startAds()
                    }
                }
            } else {
                // LinkedHashMap insertion order decides which queued manager switchAdsManager
                // takes first; loading the same manager again replaces its settings but keeps its
                // original position.
                adsController.pendingAdsManagers[m] = adsRenderingSettings
            }
            listener.onAdsManagerLoaded(event)
        }
    }

    /**
     * The SDK is initialised during construction, before initAdsLoader can create a loader from
     * this factory.
     */
    private val sdkFactory: ImaSdkFactory = ImaSdkFactory.getInstance()
        .apply {
            initialize(context, imaSdkSettings)
        }
    /**
     * Kept after registration so obstructions added before initAdsLoader, or before a release and
     * re-init, are registered on each new display container.
     */
    val friendlyObstructions = ArrayList<OmidFriendlyObstruction>()

    var adLayout: FrameLayout? = null
    private var adDisplayContainer: AdDisplayContainer? = null
    private var adsLoader: AdsLoader? = null
    /**
     * Loaded managers waiting their turn, each with its rendering settings; null settings mean a
     * plain init() when promoted.
     */
    private val pendingAdsManagers = LinkedHashMap<AdsManager, AdsRenderingSettings?>()
    /**
     * Set by startAds when no manager is active; every place that installs a manager checks it and
     * starts that manager.
     */
    private var startPending = false
    private var adsManager: AdsManager? = null
    fun focus() {
        adsManager?.focus()
    }

    /**
     * Empty list when no manager is active.
     */
    val cuePoints: List<Float>
        get() = adsManager?.adCuePoints ?: arrayListOf()

    val progressInfo: AdProgressInfo?
        get() = adsManager?.adProgressInfo

    fun hasPendingManagers(): Boolean {
        return pendingAdsManagers.isNotEmpty()
    }

    fun hasAdsLoader(): Boolean {
        return adsLoader != null
    }

    fun resume() {
        adsManager?.resume()
    }

    fun pause() {
        adsManager?.pause()
    }

    fun clearFriendlyObstructions() {
        adDisplayContainer?.unregisterAllFriendlyObstructions()
        friendlyObstructions.clear()
    }

    /**
     * Destroys the active manager, then promotes the oldest queued one, wiring listeners and
     * initialising it as onAdsManagerLoaded does. For example, with A active and [B, C] queued, A
     * is destroyed, B becomes active and C stays queued. With an empty queue, adsManager ends up
     * null.
     */
    fun switchAdsManager() {
        var manager: AdsManager? = null
        if (adsManager != null) {
            adsManager?.removeAdErrorListener(adErrorListener)
            adsManager?.removeAdEventListener(adEventListener)
            adsManager?.destroy()
            adsManager = null
            // adsManager was just cleared, so this call only re-sets startPending, carrying the
            // pending start over to the manager installed below.
            if (startPending) {
                startAds()
            }
        }
        if (pendingAdsManagers.keys.isNotEmpty()) {
            manager = pendingAdsManagers.keys.first()
            val settings: AdsRenderingSettings? = pendingAdsManagers.remove(manager)
            manager.addAdEventListener(adEventListener)
            manager.addAdErrorListener(adErrorListener)
            if (settings != null) {
                settings.setEnablePreloading(true)
                manager.init(settings)
            } else {
                manager.init()
            }
        }
        // Starts the promoted manager if a start was pending.
        if (adsManager != manager) {
            adsManager = manager
            if (startPending) {
                startAds()
            }
        }
    }

    fun release() {
        // Clearing the flag first means the startAds check below can never fire, so no pending
        // start survives release.
        startPending = false
        adsManager?.also {
            it.removeAdErrorListener(adErrorListener);
            it.removeAdEventListener(adEventListener);
            it.destroy();
        }
        if (adsManager != null) {
            adsManager = null
            if (startPending) {
                startAds()
            }
        }
        adDisplayContainer?.destroy()
        adDisplayContainer = null
        // The overlay is detached from adsContainer so a later initAdsLoader can add a fresh one.
        adLayout?.let {
            it.removeAllViews()
            adsContainer.removeView(it)
        }
        adLayout = null

        // Nulling the loader makes hasAdsLoader false, which lets initAdsLoader build everything
        // again.
        adsLoader?.release()
        adsLoader = null
    }

    fun resumePlayback() {
        adsManager?.resume()
    }

    /**
     * Hides every SurfaceView under the content container, at any depth, while the overlay is
     * shown; showContent reverses both steps.
     */
    fun showAds() {
        adLayout?.visibility = View.VISIBLE
        setSurfaceViewsVisibility(contentPlayerContainer, View.GONE)
    }

    fun showContent() {
        setSurfaceViewsVisibility(contentPlayerContainer, View.VISIBLE)
        adLayout?.visibility = View.GONE
    }

    fun skip() {
        adsManager?.skip()
    }

    fun discardAdBreak() {
        adsManager?.discardAdBreak()
    }

    /**
     * Defers the start when no manager is loaded yet; onAdsManagerLoaded or switchAdsManager
     * consumes the flag once a manager is installed.
     */
    fun startAds() {
        val manager: AdsManager? = adsManager
        if (manager == null) {
            startPending = true
            return
        }
        startPending = false
        manager.start()
    }

    /**
     * Does nothing while a loader exists, so the adPlayer, listeners and settings of the first
     * call stay in effect until release. Each loaded manager goes through onAdsManagerLoaded with
     * these settings before adsLoadedListener hears of it.
     */
    fun initAdsLoader(
        adPlayer: VideoAdPlayer,
        errorListener: AdErrorEvent.AdErrorListener,
        adsLoadedListener: AdsLoader.AdsLoadedListener,
        adsRenderingSettings: AdsRenderingSettings?
    ) {
        if (!hasAdsLoader()) {
            // NB: add container first, but then keep it GONE until an ad has to be shown.
            val container = FrameLayout(adsContainer.context)
            container.id = R.id.theo_ima_container
            val containerLayoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER, // gravity
            )
            container.layoutParams = containerLayoutParams;
            container.setBackgroundColor(Color.BLACK)
            container.visibility = View.GONE
            adLayout = container
            // Logs both to Logcat and through Logger2, and only when that tag is enabled.
            if (Logger2.isTagEnabled("THEO_GoogleIMA")) {
                Log.i("THEO_GoogleIMA", "Preparing AdsLoader")
                Logger2.dispatchLog(Log.INFO, "THEO_GoogleIMA", "Preparing AdsLoader")
            }
            adsContainer.addView(container)
            // The display container must exist before the loader, which is created from it;
            // obstructions recorded earlier are registered on it here.
            adDisplayContainer = ImaSdkFactory.createAdDisplayContainer(container, adPlayer)
            friendlyObstructions.forEach{
                val friendlyObstruction =
                    sdkFactory.createFriendlyObstruction(
                        it.view,
                        ObstructionPurposeMapper.toFriendlyPurpose(it.purpose),
                        it.reasonString
                    )
                adDisplayContainer?.registerFriendlyObstruction(friendlyObstruction)
            }
            adsLoader = sdkFactory.createAdsLoader(
                adsContainer.context,
                imaSdkSettings,
                adDisplayContainer!!
            )
            adsLoader?.addAdErrorListener(errorListener)
            adsLoader?.addAdsLoadedListener {
                onAdsManagerLoaded(this@ImaAdController, adsRenderingSettings, adsLoadedListener, it)
            }
        }
    }

    /**
     * Registers the obstruction right away only if a display container exists, but always records
     * it so initAdsLoader registers it on later containers.
     */
    fun addFriendlyObstruction(omidFriendlyObstruction: OmidFriendlyObstruction)
    {
        val friendlyObstruction =
            sdkFactory.createFriendlyObstruction(
                omidFriendlyObstruction.view,
                ObstructionPurposeMapper.toFriendlyPurpose(omidFriendlyObstruction.purpose),
                omidFriendlyObstruction.reasonString
            )
        adDisplayContainer?.registerFriendlyObstruction(friendlyObstruction)
        friendlyObstructions.add(omidFriendlyObstruction)
    }

    fun requestAds(adsRequest: AdsRequest) {
        // Does nothing until initAdsLoader has created the loader.
        adsLoader?.requestAds(adsRequest)
    }

    /**
     * Falls back to 0 ms when there is no manager or no progress yet.
     */
    val currentAdSeconds get(): Double = TimeConverter.msToSeconds(adsManager?.adProgress?.currentTimeMs ?: 0L)
}
