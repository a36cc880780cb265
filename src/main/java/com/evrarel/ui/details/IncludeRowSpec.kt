/*
 * Immutable value for one row: a key, a name, and its count as text.
 */
package com.evrarel.ui.details

data class IncludeRowSpec(
    val key: String,
    val name: String,
    val count: String,
)
