/*
 * Turns a custom SSAI description into a JSON string and back.
 */
package com.valsafen.android.api.source.ssai

interface CustomSsaiDescriptionSerializer {
    fun fromJson(json: String): CustomSsaiDescription

    fun toJson(value: CustomSsaiDescription): String
}
