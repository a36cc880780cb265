/*
 * The HTTP methods a DRM request may use.
 */
package com.valsafen.android.api.contentprotection

enum class RequestMethod {
    GET,
    HEAD,
    POST,
}
