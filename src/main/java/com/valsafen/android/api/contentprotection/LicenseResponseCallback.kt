/*
 * Lets an integration hand back the unwrapped licence bytes or an error.
 */
package com.valsafen.android.api.contentprotection

/**
 * Completes a licence response once: with the licence bytes, or an error.
 */
interface LicenseResponseCallback {
    fun respond(license: ByteArray)

    fun error(exception: Throwable)
}
