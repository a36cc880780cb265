/*
 * Switches for what a report captures, plus buffer capacity.
 */
package com.evrarel.config

data class CaptureConfig(
    val screenshot: Boolean = true,
    val uiTree: Boolean = true,
    val focus: Boolean = true,
    val logs: Boolean = true,
    val network: Boolean = false,
    val ringBufferCapacity: Int = 250,
) {
    companion object {
        /**
         * Exposes defaults as a static field to Java, with no getter.
         */
        @JvmField
        val defaults = CaptureConfig()
    }
}
