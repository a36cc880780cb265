/*
 * Holds the Gson instances that the internal serializers share and picks one for each call. The
 * base gson carries the common adapters. gsonSourceDescription and gsonCachedSourceDescription are
 * copies of it that add TypedSourceDeserializer: the first serves SourceDescription in fromJson,
 * toJson and toJsonTree, and the second serves only fromJsonCache. Each register method replaces
 * one instance with a rebuilt copy, so the change reaches only that instance and only later calls.
 */
package com.valsafen.android.internal.util.gson

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.contentprotection.Response
import com.valsafen.android.api.player.track.texttrack.id3.ID3Frame
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.addescription.AdDescription
import com.valsafen.android.api.source.addescription.CustomAdDescription
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.KeyOSDRMConfiguration
import com.valsafen.android.api.source.ssai.CustomSsaiDescription
import com.valsafen.android.api.source.ssai.GoogleDaiConfiguration
import com.valsafen.android.api.source.ssai.SsaiDescription
import com.valsafen.android.internal.util.InternalSerializable

import kotlin.jvm.JvmStatic

internal class GsonProvider private constructor() {
    // Default json adapters
    companion object {
        /**
         * Type adapters match only the exact class, while hierarchy adapters also match
         * subclasses; the deserializers rely on this when they ask the context for a concrete
         * subclass of the type they handle. HTML escaping is off, so characters such as < and &
         * are written literally.
         */
        private var gson: Gson = GsonBuilder()
            .registerTypeHierarchyAdapter(InternalSerializable::class.java, InternalSerializableAdapter())
            .registerTypeAdapter(DRMConfiguration::class.java, DRMConfigurationAdapter())
            .registerTypeAdapter(KeyOSDRMConfiguration::class.java, KeyOSDRMConfigurationDeserializer())
            .registerTypeAdapter(SsaiDescription::class.java, SsaiDescriptionDeserializer())
            .registerTypeHierarchyAdapter(CustomSsaiDescription::class.java, CustomSsaiDescriptionAdapter())
            .registerTypeAdapter(GoogleDaiConfiguration::class.java, GoogleDaiConfigurationDeserializer())
            .registerTypeAdapter(AdDescription::class.java, AdDescriptionAdapter())
            .registerTypeHierarchyAdapter(CustomAdDescription::class.java, CustomAdDescriptionAdapter())
            .registerTypeAdapter(Request::class.java, RequestAdapter())
            .registerTypeAdapter(Response::class.java, ResponseAdapter())
            .registerTypeAdapter(ID3Frame::class.java, ID3FrameDeserializer())
            .disableHtmlEscaping()
            .create()

        /**
         * Built from gson once, at initialisation, so adapters added to gson later through the
         * register methods never reach this instance or gsonCachedSourceDescription.
         */
        private var gsonSourceDescription: Gson = gson.newBuilder()
            .registerTypeHierarchyAdapter(TypedSource::class.java, TypedSourceDeserializer())
            .create()

        // Json adapters needed for deserialization in casting
        private var gsonCachedSourceDescription: Gson = gson.newBuilder()
            .registerTypeHierarchyAdapter(TypedSource::class.java, TypedSourceDeserializer())
            .create()

        @JvmStatic
        fun <T> fromJson(json: String?, objectClass: Class<T>): T {
            // The match is on the exact class, so a subclass of SourceDescription is read with the
            // base gson, which has no TypedSourceDeserializer.
            return if (objectClass == SourceDescription::class.java) {
                gsonSourceDescription.fromJson(json, objectClass)
            } else {
                gson.fromJson(json, objectClass)
            }
        }

        /**
         * Uses the instance that only registerTypeAdapterForCast extends, which keeps adapters
         * added for it out of fromJson.
         */
        @JvmStatic
        fun fromJsonCache(json: String?): SourceDescription {
            return gsonCachedSourceDescription.fromJson(json, SourceDescription::class.java)
        }

        /**
         * adapter goes to Gson unchanged, so it must be a kind Gson accepts for registration, such
         * as a serializer, deserializer, instance creator or TypeAdapter; forSourceDescription
         * picks which instance is rebuilt.
         */
        @JvmStatic
        fun <T> registerTypeAdapter(type: Class<T>, adapter: Any?, forSourceDescription: Boolean) {
            if (forSourceDescription)
                gsonSourceDescription = gsonSourceDescription.newBuilder().registerTypeAdapter(type, adapter).create()
            else
                gson = gson.newBuilder().registerTypeAdapter(type, adapter).create()
        }

        @JvmStatic
        fun <T> registerTypeAdapterForCast(type: Class<T>, adapter: Any?) {
            gsonCachedSourceDescription = gsonCachedSourceDescription.newBuilder().registerTypeAdapter(type, adapter).create()
        }

        /**
         * Same choice of instance as registerTypeAdapter, but the adapter also applies to
         * subclasses of type.
         */
        @JvmStatic
        fun <T> registerTypeHierarchyAdapter(type: Class<T>, adapter: Any?, forSourceDescription: Boolean) {
            if (forSourceDescription)
                gsonSourceDescription = gsonSourceDescription.newBuilder().registerTypeHierarchyAdapter(type, adapter).create()
            else
                gson = gson.newBuilder().registerTypeHierarchyAdapter(type, adapter).create()
        }

        /**
         * Unlike fromJson, this tests the runtime type with is, so subclasses of SourceDescription
         * also use gsonSourceDescription.
         */
        @JvmStatic
        fun toJson(obj: Any?): String {
            return if (obj is SourceDescription) gsonSourceDescription.toJson(obj) else gson.toJson(obj)
        }

        @JvmStatic
        fun toJsonTree(obj: Any?): JsonElement {
            return if (obj is SourceDescription) gsonSourceDescription.toJsonTree(obj) else gson.toJsonTree(obj)
        }
    }
}
