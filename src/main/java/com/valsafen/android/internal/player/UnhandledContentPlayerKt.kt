/*
 * The Nothing return type lets this stand in for any getter or method body.
 */
package com.valsafen.android.internal.player

internal fun throwShouldBeHandledAboveContentPlayer(): Nothing = throw NotImplementedError("Should be handled above the ContentPlayer")
