/*
 * Registers once with the application for activity lifecycle callbacks and keeps a weak reference
 * to the activity resumed last, dropping it when that activity pauses. getInstance is null until
 * init has run; after that every caller shares the same tracker.
 */
package com.valsafen.android.internal.activity

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Follows the application's activities and keeps the one that was resumed last, until it pauses.
 * It exists once a player view has been made (see ValsaFenViewRegistry).
 */
class ActivityTracker private constructor() : Application.ActivityLifecycleCallbacks {

    /**
     * Weak, so holding it never keeps a finished activity in memory; lastResumedActivity then
     * gives null.
     */
    private var lastResumed: WeakReference<Activity>? = null

    val lastResumedActivity: Activity?
        get() = lastResumed?.get()

    override fun onActivityResumed(activity: Activity) {
        lastResumed = WeakReference(activity)
    }

    /**
     * Clears only when the pausing activity is the stored one: if B resumes before A pauses, A
     * pausing leaves B in place.
     */
    override fun onActivityPaused(activity: Activity) {
        if (lastResumedActivity === activity) lastResumed = null
    }

    /**
     * The other lifecycle callbacks need no action.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private var instance: ActivityTracker? = null

        @JvmStatic
        fun getInstance(): ActivityTracker? = instance

        /**
         * Starts following the activities of [context]'s application, once.
         */
        @JvmStatic
        @Synchronized
        fun init(context: Context): ActivityTracker {
            // Synchronized so two first calls cannot make and register two trackers; later calls
            // return the existing tracker and ignore their context.
            return instance ?: ActivityTracker().also { tracker ->
                (context.applicationContext as Application).registerActivityLifecycleCallbacks(tracker)
                instance = tracker
            }
        }
    }
}
