/*
 * Keeps one reference to the Activity most recently resumed, set from lifecycle callbacks and
 * cleared when that same Activity pauses or is destroyed.
 */
package com.evrarel.ui

import android.app.Activity
import android.app.Application

/**
 * Foreground-Activity tracker. Holds the currently resumed Activity.
 * `@Volatile` so reads from other threads see the latest value.
 */
internal object ActivityTracker : Application.ActivityLifecycleCallbacks {
    /**
     * Set only by the callbacks below; null when no tracked Activity is resumed.
     */
    @Volatile
    var resumedActivity: Activity? = null
        private set

    override fun onActivityResumed(activity: Activity) {
        resumedActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        // Identity check, so a pause for some other Activity leaves the newer resumed one in
        // place.
        if (resumedActivity === activity) {
            resumedActivity = null
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (resumedActivity === activity) {
            resumedActivity = null
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: android.os.Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: android.os.Bundle) = Unit
}
