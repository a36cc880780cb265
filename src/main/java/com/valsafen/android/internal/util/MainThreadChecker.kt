/*
 * Keeps work on the main thread. Instances post blocks to a Handler bound to the main looper, and
 * the static check throws when a method is entered from another thread.
 */
package com.valsafen.android.internal.util

import android.os.Handler
import android.os.Looper

/**
 * Runs work on the main thread and checks that API calls are made there.
 */
class MainThreadChecker private constructor() {

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Runs [block] now when called on the main thread, otherwise posts it there.
     */
    fun runOrPost(block: () -> Unit) {
        if (isMainThread()) block() else handler.post(block)
    }

    companion object {
        /**
         * A thread with no Looper gets null from myLooper, so it counts as off the main thread.
         */
        private fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()

        /**
         * Throws IllegalStateException when [methodName] is called off the main thread.
         */
        @JvmStatic
        fun assertMethodOnMainThread(methodName: String) {
            check(isMainThread()) { "$methodName must be called on the main thread" }
        }

        @JvmStatic
        fun createMainThreadUtil() = MainThreadChecker()
    }
}
