/*
 * Blank-key failures, each a single shared exception object with a fixed message.
 */
package com.evrarel.config

sealed class EvraRelConfigError(message: String) : Exception(message) {
    object BlankSdkKey : EvraRelConfigError("sdkKey is blank")
    object MissingAppId : EvraRelConfigError("appId is blank")
}
