package com.evrarel.ui

import kotlinx.serialization.json.JsonBuilder

/**
 * JSON configuration that ignores unknown keys when decoding.
 */
val JsonConfig: JsonBuilder.() -> Unit = {
    ignoreUnknownKeys = true
}
