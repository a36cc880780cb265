package com.valsafen.android.api.event.cache.task

/** More of the task's source is cached: the task's bytes, seconds and percentage cached changed. */
interface CachingTaskProgressEvent : CachingTaskEvent<CachingTaskProgressEvent> {
    /** The cached fraction, 0..1. */
    val percentageCached: Double
}
