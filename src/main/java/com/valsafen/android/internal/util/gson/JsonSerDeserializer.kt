package com.valsafen.android.internal.util.gson

import com.google.gson.JsonDeserializer
import com.google.gson.JsonSerializer

/**
 * Lets one adapter object be registered with Gson for both reading and writing a type.
 */
interface JsonSerDeserializer<T> : JsonSerializer<T>, JsonDeserializer<T>
