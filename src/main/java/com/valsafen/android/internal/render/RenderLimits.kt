/*
 * Declares a renderer count visible only in this file; the factory's local count is separate.
 */
package com.valsafen.android.internal.render

private const val metadataRendererCount = 5
