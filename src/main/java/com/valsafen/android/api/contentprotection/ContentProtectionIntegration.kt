/*
 * Hooks that a DRM integration overrides. Each hook must end by calling exactly one method of its
 * callback, or the request or response is never finished.
 */
package com.valsafen.android.api.contentprotection

/**
 * Talks to one vendor's DRM server for one key system: it may change each certificate and licence
 * request before it is sent, answer it itself, and unwrap the server's response. By default every
 * request is sent as it is and the response body is the licence.
 */
abstract class ContentProtectionIntegration {
    open fun onCertificateRequest(request: Request, callback: CertificateRequestCallback) {
        callback.request(request)
    }

    /**
     * An override may edit the request's url, method, headers or body in place before passing it
     * on.
     */
    open fun onLicenseRequest(request: Request, callback: LicenseRequestCallback) {
        callback.request(request)
    }

    open fun onLicenseResponse(response: Response, callback: LicenseResponseCallback) {
        callback.respond(response.body)
    }
}
