package com.evrarel.companion

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Apps-side facade for the companion module. Owns the state flow and the current pair URL.
 *
 * Module-internal mutators (`__setState`, `__setPairUrl`) are reachable by code in
 * `com.evrarel.companion.*` via the `__` prefix; the `__` discipline marks them as not
 * part of the public API.
 */
object Companion {
    /**
     * Starts Unpaired; only __setState changes it, and StateFlow drops writes equal to the current
     * value.
     */
    private val _state = MutableStateFlow(CompanionState.Unpaired)
    @JvmStatic
    val state: StateFlow<CompanionState> = _state.asStateFlow()

    /**
     * Null outside a pairing session; collectors see every change through the read-only view
     * below.
     */
    private val _pairUrl = MutableStateFlow<String?>(null)
    /** The current pair URL, or null when not in an active pairing session. */
    @JvmStatic
    val pairUrl: StateFlow<String?> = _pairUrl.asStateFlow()

    /** @suppress module-internal. */
    @JvmStatic
    internal fun __setState(value: CompanionState) { _state.value = value }

    /** @suppress module-internal. */
    @JvmStatic
    internal fun __setPairUrl(value: String?) { _pairUrl.value = value }
}
