/*
 * Single-method callback, so Kotlin and Java callers can pass a lambda.
 */
package com.valsafen.android.internal.util

/**
 * Receives the result of an asynchronous operation; Java callers pass Void and get null.
 */
fun interface ResultCallback<T> {
    fun onResult(result: T?)
}
