package com.valsafen.android.internal.event.cache.task

import com.valsafen.android.api.cache.CachingTaskError
import com.valsafen.android.api.event.cache.task.CachingTaskEventTypes
import com.valsafen.android.internal.event.cache.CacheEventBase
import java.util.Date
import com.valsafen.android.api.event.cache.task.CachingTaskErrorEvent as ErrorEvent

/** A caching task's error; the type is always CACHING_TASK_ERROR. */
class CachingTaskErrorEvent(date: Date, override val error: CachingTaskError) :
    CacheEventBase<ErrorEvent>(CachingTaskEventTypes.CACHING_TASK_ERROR, date), ErrorEvent
