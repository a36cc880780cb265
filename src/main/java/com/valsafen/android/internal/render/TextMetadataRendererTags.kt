/*
 * Declares a file-private tag constant matching the text renderer's reported name.
 */
package com.valsafen.android.internal.render

private const val TAG = "TextAsMetadataRenderer"
