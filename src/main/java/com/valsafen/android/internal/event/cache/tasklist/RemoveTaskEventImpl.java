/*
 * Event reporting that a caching task was removed. The type is always fixed to
 * CachingTaskListEventTypes.REMOVE_TASK, so a caller passes only the date and the task, and
 * getTask hands back that same task reference.
 */
package com.valsafen.android.internal.event.cache.tasklist;

import com.valsafen.android.api.cache.CachingTask;
import com.valsafen.android.api.event.cache.tasklist.CachingTaskListEventTypes;
import com.valsafen.android.api.event.cache.tasklist.RemoveTaskEvent;
import com.valsafen.android.internal.event.cache.CacheEventBase;

import java.util.Date;

public class RemoveTaskEventImpl extends CacheEventBase<RemoveTaskEvent> implements RemoveTaskEvent {

    private final CachingTask task;

    public RemoveTaskEventImpl(Date date, CachingTask task) {
        super(CachingTaskListEventTypes.REMOVE_TASK, date);
        this.task = task;
    }

    @Override
    public CachingTask getTask() {
        return task;
    }
}
