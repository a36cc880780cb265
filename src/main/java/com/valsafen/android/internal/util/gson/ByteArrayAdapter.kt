/*
 * Stores a byte array as one Base64 string without line breaks instead of Gson's default array of
 * numbers. For example, bytes 1, 2, 3 become "AQID".
 */
package com.valsafen.android.internal.util.gson

import android.util.Base64

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

internal class ByteArrayAdapter : TypeAdapter<ByteArray>() {

    override fun read(reader: JsonReader): ByteArray {
        return Base64.decode(reader.nextString(), Base64.NO_WRAP)
    }

    override fun write(writer: JsonWriter, value: ByteArray) {
        writer.value(Base64.encodeToString(value, Base64.NO_WRAP))
    }
}
