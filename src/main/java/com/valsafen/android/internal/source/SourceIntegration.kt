/*
 * Names the integrations a source can belong to. Gson maps the JSON names through SerializedName,
 * and from does the same lookup by hand, returning null for an unknown name.
 */
package com.valsafen.android.internal.source

import com.google.gson.annotations.SerializedName

/**
 * The integration a typed source belongs to, as named in a source's JSON.
 */
enum class SourceIntegration(val integration: String) {
    @SerializedName("none") NONE("none"),
    @SerializedName("aws-mediatailor") MEDIATAILOR("aws-mediatailor"),
    @SerializedName("theolive") THEOLIVE("theolive");

    companion object {
        fun from(integration: String): SourceIntegration? = entries.firstOrNull { it.integration == integration }
    }
}
