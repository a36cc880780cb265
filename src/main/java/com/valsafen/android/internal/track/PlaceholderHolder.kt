/*
 * Declares an empty class with no members, state or behavior.
 */
package com.valsafen.android.internal.track

class PlaceholderHolder
