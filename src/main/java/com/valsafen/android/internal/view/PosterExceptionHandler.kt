/*
 * A coroutine exception handler that reports uncaught exceptions as poster download errors. It
 * logs to logcat and through Logger2, but only while the THEO_HTTP tag is enabled.
 */
package com.valsafen.android.internal.view

import android.util.Log

import com.valsafen.android.internal.util.Logger2

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * CoroutineExceptionHandler implementation that is responsible for handling the
 * exceptions, like network errors, of the PosterLoader.
 */
internal class PosterExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The exception is not rethrown in either branch, so when the tag is off the failure is
        // dropped silently.
        if (Logger2.isTagEnabled("THEO_HTTP")) {
            with("Something went wrong while downloading the poster: ${exception.message}") {
                // Logcat receives the stack trace, while the Logger2 dispatch below gets only the
                // message text.
                Log.e("THEO_HTTP", this, exception)
                Logger2.dispatchLog(Log.ERROR, "THEO_HTTP", this)
            }
        }
    }
}
