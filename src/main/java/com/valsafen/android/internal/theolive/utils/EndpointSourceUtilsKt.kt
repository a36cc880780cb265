/*
 * Checks whether a typed source points at the same stream as one of this endpoint's source
 * variants, picking which variant to compare by the source's type; a null source or any other type
 * never matches.
 */
package com.valsafen.android.internal.theolive.utils

import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.theolive.Endpoint
import com.valsafen.android.internal.source.MillicastSource

fun Endpoint.sourceEquals(src: TypedSource?): Boolean {
    if (src == null) {
        return false
    }
    return when (src.type) {
        SourceType.THEOLIVE -> {
            this.hespSrc == src.src
        }
        SourceType.HLS -> {
            (this.hlsSrc == src.src) || (this.hlsMpegTsSrc == src.src)
        }
        SourceType.MILLICAST -> {
            val ms = this.millicastSrc
            if (src is MillicastSource && ms != null) {
                // With no director URL on the endpoint, the fixed default is compared instead, so
                // a source carrying that default still matches.
                val millicastDirectorUrl = ms.directorUrl ?: "https://director.millicast.com/api/director/subscribe"
                src.src == ms.name && src.streamAccountId == ms.accountId && src.directorUrl == millicastDirectorUrl
            } else {
                false
            }
        }
        else -> false
    }
}
