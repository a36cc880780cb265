/*
 * A mutable DRM request: it uses POST, has no headers and has no body until an integration sets
 * them.
 */
package com.valsafen.android.api.contentprotection

/**
 * A request to a DRM server, which an integration may change before it is sent.
 */
class Request(var url: String) {
    var method: RequestMethod = RequestMethod.POST
    var headers: MutableMap<String, String> = mutableMapOf()
    var body: ByteArray? = null
}
