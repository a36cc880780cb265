// Stand-in for react-native-video's DRMProps (npm only): the members this app uses.
package com.brentvatne.common.api

class DRMProps {
    /** "widevine", "playready", "clearkey", as media3's Util.getDrmUuid reads it. */
    var drmType: String? = null
    var drmLicenseServer: String? = null
}
