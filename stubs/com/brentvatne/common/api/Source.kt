// Stand-in for react-native-video's Source (npm only): the members this app calls, read from the
// JavaScript source object {uri, type, drm: {type, licenseServer}}.
package com.brentvatne.common.api

import android.content.Context
import android.net.Uri
import com.facebook.react.bridge.ReadableMap

class Source {
    var uri: Uri? = null
    /** The stream type given in place of the one the URI's file name tells ("m3u8", "mpd", ...). */
    var extension: String? = null
    var drmProps: DRMProps? = null

    companion object {
        @JvmStatic
        fun parse(src: ReadableMap?, context: Context): Source {
            val source = Source()
            if (src == null) return source
            // The context is unused here, so a resource name is only parsed, unlike
            // react-native-video, which resolves it.
            src.getString("uri")?.takeIf { it.isNotEmpty() }?.let { source.uri = Uri.parse(it) }
            source.extension = src.getString("type")
            src.getMap("drm")?.let { drm ->
                source.drmProps = DRMProps().apply {
                    drmType = drm.getString("type")
                    drmLicenseServer = drm.getString("licenseServer")
                }
            }
            return source
        }
    }
}
