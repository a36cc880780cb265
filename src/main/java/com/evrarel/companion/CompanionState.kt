package com.evrarel.companion

/** Companion connection state. */
enum class CompanionState {
    /** Not paired. */
    Unpaired,

    /** Paired and idle; also the state after a report completes or fails. */
    Paired,

    /** A report is in progress. */
    ReportInProgress,

    /** The paired phone has disconnected. */
    PhoneDisconnected,
}
