/*
 * Whether a licence is temporary or persistent, named in lower case in JSON.
 */
package com.valsafen.android.api.source.drm

import com.google.gson.annotations.SerializedName

enum class LicenseType {
    @SerializedName("temporary") TEMPORARY,
    @SerializedName("persistent") PERSISTENT,
}
