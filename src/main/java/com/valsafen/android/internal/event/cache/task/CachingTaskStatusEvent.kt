package com.valsafen.android.internal.event.cache.task

import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.api.event.cache.task.CachingTaskEventTypes
import com.valsafen.android.api.event.cache.task.CachingTaskStateChangeEvent
import com.valsafen.android.internal.event.cache.CacheEventBase
import java.util.Date

/** A caching task's new status; the type is always CACHING_TASK_STATE_CHANGE. */
class CachingTaskStatusEvent(date: Date, override val status: CachingTaskStatus) :
    CacheEventBase<CachingTaskStateChangeEvent>(CachingTaskEventTypes.CACHING_TASK_STATE_CHANGE, date), CachingTaskStateChangeEvent
