/*
 * Holds a message id and a log tag, both visible only in this file.
 */
package com.valsafen.android.internal.render

private const val MSG_INVOKE_RENDERER = 1

private const val TAG = "MetadataRenderer"
