package com.valsafen.android.api.source.ssai

/**
 * The server-side ad insertion of a typed source; [integration] is null for a custom one.
 */
abstract class SsaiDescription(val integration: SsaiIntegration?)
