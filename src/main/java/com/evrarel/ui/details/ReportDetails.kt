package com.evrarel.ui.details

/** Which of the captured parts the reporter chose to include. */
data class ReportDetails(
    val includeUiTree: Boolean,
    val includeReactTree: Boolean,
    val includeLogs: Boolean,
    val includeNetwork: Boolean,
    val includeExtra: Boolean,
)
