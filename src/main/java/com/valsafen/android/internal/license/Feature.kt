/*
 * Lists the features a license can unlock, each with a string id that serves as its Gson name and
 * as the entry matched in a license's features list.
 */
package com.valsafen.android.internal.license

import com.google.gson.annotations.SerializedName

internal enum class Feature(val id: String) {
    @SerializedName("hesp")
    HESP("hesp"),

    @SerializedName("multiview")
    MULTIVIEW("multiview"),

    @SerializedName("theoads")
    THEOADS("theoads");

    companion object {
        /**
         * Returns null for an unknown id; matching is exact and case-sensitive.
         */
        fun fromId(id: String): Feature? = values().find { it.id == id }
        fun getAllIds(): List<String> = values().map { it.id }
    }
}
