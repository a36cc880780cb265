/*
 * Process-wide controller for the shared Cast session. It opens the device-picker dialog against
 * the most recently resumed Activity and ends the current session through the CastContext captured
 * at that point. stopSession can only act after openCastDialog has stored a context, which happens
 * once an Activity was found. Both opening and ending are routed through the main-thread helper.
 * exitConnectedManualPlayers walks every registered player view and calls exit on connected
 * players whose cast strategy is MANUAL.
 */
package com.valsafen.android.internal.cast.chromecast

import android.app.Dialog
import android.content.DialogInterface
import android.util.Log
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.framework.CastContext
import com.valsafen.android.api.cast.CastStrategy
import com.valsafen.android.api.cast.chromecast.GlobalChromecast
import com.valsafen.android.api.cast.chromecast.PlayerCastState
import com.valsafen.android.internal.ValsaFenViewRegistry
import com.valsafen.android.internal.activity.ActivityTracker
import com.valsafen.android.internal.util.Logger2
import com.valsafen.android.internal.util.MainThreadChecker

@Suppress("RedundantVisibilityModifier")
public class GlobalChromecastImpl private constructor() : GlobalChromecast {

    /**
     * Only openCastDialog assigns this, and only after an Activity was found. While it is null,
     * stopSession logs and returns.
     */
    private var castContext: CastContext? = null

    public fun exitConnectedManualPlayers() {
        ValsaFenViewRegistry.valsafenViewSharedContext().tpvMap.values.forEach {
            val cast = it.cast
            if (cast.chromecast.state != PlayerCastState.CONNECTED) {
                // Do nothing, do not care about streams that are not connected to an external receiver
            } else {
                try {
                    // The cast is needed because castStrategy and exit exist only on
                    // ChromecastImpl. Any other implementation throws ClassCastException, which
                    // the catch logs before the loop moves on to the next player.
                    val chromecastImpl: ChromecastImpl = cast.chromecast as ChromecastImpl
                    if (CastStrategy.MANUAL == chromecastImpl.castStrategy) {
                        chromecastImpl.exit()
                    }
                } catch (e: Exception) {
                    if (Logger2.isTagEnabled("THEO_Chromecast")) {
                        val message = "Failed to exit players with CastStrategy.MANUAL: ${e.message}"
                        Log.e("THEO_Chromecast", message)
                        Logger2.dispatchLog(Log.ERROR, "THEO_Chromecast", message)
                    }
                }
            }
        }
    }

    override fun startSession() {
        startSession(null)
    }

    override fun stopSession() {
        // Passes true through as the flag for endCurrentSession.
        stopSession(true)
    }

    /**
     * Creating and showing the dialog happen inside the main-thread helper's runOrPost rather than
     * directly on the calling thread.
     */
    public fun startSession(onCancel: Runnable?) {
        MainThreadChecker.createMainThreadUtil().runOrPost { openCastDialog(onCancel) }
    }

    private fun openCastDialog(onCancel: Runnable?) {
        // Both lookups only log and return, so without a tracker or a resumed Activity the call
        // does nothing the caller can observe.
        val activityTracker = ActivityTracker.getInstance() ?: run {
            if (Logger2.isTagEnabled("THEO_Chromecast")) {
                Log.e("THEO_Chromecast", "Tried to call startSession(), but cannot start a session because GlobalCast was not initialized with an Activity.")
                Logger2.dispatchLog(Log.ERROR, "THEO_Chromecast", "Tried to call startSession(), but cannot start a session because GlobalCast was not initialized with an Activity.")
            }
            return
        }
        val activity = activityTracker.lastResumedActivity ?: run {
            if (Logger2.isTagEnabled("THEO_Chromecast")) {
                Log.e("THEO_Chromecast", "Tried to call startSession(), but cannot start a session because no Activity is currently active.")
                Logger2.dispatchLog(Log.ERROR, "THEO_Chromecast", "Tried to call startSession(), but cannot start a session because no Activity is currently active.")
            }
            return
        }

        // The context is stored even when a session already exists and no dialog is shown, which
        // still lets a later stopSession end that session.
        val castContext = CastContext.getSharedInstance(activity)
        this.castContext = castContext

        // Only show the dialog when there's not already a session.
        if (castContext.sessionManager.currentCastSession == null) {
            val mediaRouter = MediaRouter.getInstance(activity)
            val dialog: Dialog = CastDialogFactory.createDialog(mediaRouter, castContext.mergedSelector, activity)
            if (onCancel != null) {
                // The listener fires on cancellation of the dialog, not on a plain dismissal.
                dialog.setOnCancelListener { runOnCancel(onCancel, it) }
            }
            dialog.show()
        }
    }

    private fun runOnCancel(onCancel: Runnable, dialogInterface: DialogInterface) {
        onCancel.run()
    }

    public fun stopSession(leaveSession: Boolean) {
        // The field is copied into a local so that the posted block uses the context seen at call
        // time, even if the field changes later.
        val currentCastContext = castContext
        if (currentCastContext == null) {
            if (Logger2.isTagEnabled("THEO_Chromecast")) {
                Log.e("THEO_Chromecast", "Tried to call stopSession(), but cannot stop casting because it was never started.")
                Logger2.dispatchLog(Log.ERROR, "THEO_Chromecast", "Tried to call stopSession(), but cannot stop casting because it was never started.")
            }
            return
        }

        // The null check has already passed on the local, so the posted block never sees a null
        // context.
        MainThreadChecker.createMainThreadUtil().runOrPost {
            currentCastContext.sessionManager.endCurrentSession(leaveSession)
        }
    }

    companion object {
        @JvmStatic
        val instance: GlobalChromecastImpl by lazy { GlobalChromecastImpl() }
    }
}
