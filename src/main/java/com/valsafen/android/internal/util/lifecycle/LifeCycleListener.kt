/*
 * Callbacks that LifecycleManager sends when the player's activity resumes or pauses.
 */
package com.valsafen.android.internal.util.lifecycle

/**
 * Told when the activity that shows the player resumes or pauses.
 */
interface LifeCycleListener {
    fun onTPVActivityResume()

    fun onTPVActivityPause()
}
