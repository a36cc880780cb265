/*
 * A fun interface, so a Kotlin lambda can implement it.
 */
package com.valsafen.android.api.network.http

/**
 * Gets the whole response body and returns the body the player reads instead.
 */
fun interface BodyInterceptor {
    fun onBody(body: ByteArray): ByteArray
}
