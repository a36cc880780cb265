package com.valsafen.android.internal.util

/**
 * Marks a class that Gson writes and reads field by field, without the SDK's custom adapters.
 */
interface InternalSerializable
