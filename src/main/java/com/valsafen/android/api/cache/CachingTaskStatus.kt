/*
 * Lists the lifecycle states a caching task can report.
 */
package com.valsafen.android.api.cache

enum class CachingTaskStatus {
    IDLE,
    LOADING,
    DONE,
    ERROR,
    EVICTED,
}
