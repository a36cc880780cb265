/*
 * Describes a source of type MILLICAST by stream account id, optional subscriber token, director
 * URL and optional connect options, with a fixed subscribe endpoint in API_URL.
 */
package com.valsafen.android.internal.source

import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource

class MillicastSource(
    src: String,
    val streamAccountId: String,
    val subscriberToken: String?,
    val directorUrl: String,
    val connectOptions: ConnectOptionsInternal? = null,
) : TypedSource(
    src,
    type = SourceType.MILLICAST
) {

    companion object {
        const val API_URL = "https://director.millicast.com/api/director/subscribe"
    }
}
