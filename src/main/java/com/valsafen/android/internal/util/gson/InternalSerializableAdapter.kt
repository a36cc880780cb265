/*
 * Gson adapter that reads and writes InternalSerializable objects through a separate default Gson.
 */
package com.valsafen.android.internal.util.gson

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.valsafen.android.internal.util.InternalSerializable
import java.lang.reflect.Type

/**
 * Writes and reads an [InternalSerializable] field by field with a plain Gson, so the SDK's own
 * adapters do not apply to it (and do not recurse into this one).
 */
internal class InternalSerializableAdapter : JsonSerDeserializer<InternalSerializable> {
    /**
     * A fresh Gson with no registered adapters, so serializing here cannot call back into this
     * adapter.
     */
    private val plain = Gson()

    /**
     * Uses the runtime class, so the concrete class's fields are written even when the declared
     * type is the interface.
     */
    override fun serialize(src: InternalSerializable, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        plain.toJsonTree(src, src.javaClass)

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): InternalSerializable =
        plain.fromJson(json, typeOfT)
}
