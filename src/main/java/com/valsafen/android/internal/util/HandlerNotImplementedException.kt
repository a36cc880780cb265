package com.valsafen.android.internal.util

/**
 * Thrown by a default handler method that the integrator did not implement.
 */
class HandlerNotImplementedException : RuntimeException("Handler not implemented")
