/*
 * Only appId and sdkKey are required; the rest default, with capture on except network and the UI
 * tree limited to 50 levels and 2000 nodes.
 */
package com.evrarel.config

data class EvraRelConfig(
    val appId: String,
    val sdkKey: String,
    val environment: Environment = Environment.production,
    val release: String? = null,
    val capture: CaptureConfig = CaptureConfig(),
    val bubble: Boolean = true,
    val useDynamicColor: Boolean = false,
    val uiTreeMaxDepth: Int = 50,
    val uiTreeMaxNodes: Int = 2000,
)
