/*
 * Lets an integration finish a certificate request by sending it or failing.
 */
package com.valsafen.android.api.contentprotection

/**
 * Completes a certificate request once: send [request], or fail.
 */
interface CertificateRequestCallback {
    fun request(request: Request)

    fun error(exception: Throwable)
}
