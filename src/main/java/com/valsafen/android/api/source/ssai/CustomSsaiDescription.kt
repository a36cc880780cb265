package com.valsafen.android.api.source.ssai

/**
 * A server-side ad insertion of an integrator's own integration, written and read by the
 * serializer registered for [customIntegration] in [CustomSsaiDescriptionRegistry].
 */
abstract class CustomSsaiDescription(val customIntegration: String) : SsaiDescription(null)
