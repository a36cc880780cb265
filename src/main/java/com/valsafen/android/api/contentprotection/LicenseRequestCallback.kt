/*
 * Lets an integration finish a licence request: send it, answer with a licence directly, or fail.
 */
package com.valsafen.android.api.contentprotection

/**
 * Completes a licence request once: send [request], answer with a [license] without a request, or
 * fail.
 */
interface LicenseRequestCallback {
    fun request(request: Request)

    fun respond(license: ByteArray)

    fun error(exception: Throwable)
}
