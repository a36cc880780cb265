/*
 * A fun interface, so Kotlin lambdas convert to it directly.
 */
package com.valsafen.android.internal.util

/**
 * A test on one element, used to filter collections.
 */
fun interface Condition<E> {
    fun check(element: E): Boolean
}
