/*
 * Event reporting that a caching task was added. The constructor always fixes the type to
 * CachingTaskListEventTypes.ADD_TASK, so callers supply only the date and the task, which getTask
 * returns as given.
 */
package com.valsafen.android.internal.event.cache.tasklist;

import com.valsafen.android.api.cache.CachingTask;
import com.valsafen.android.api.event.cache.tasklist.AddTaskEvent;
import com.valsafen.android.api.event.cache.tasklist.CachingTaskListEventTypes;
import com.valsafen.android.internal.event.cache.CacheEventBase;

import java.util.Date;

public class AddTaskEventImpl extends CacheEventBase<AddTaskEvent> implements AddTaskEvent {

    private final CachingTask task;

    public AddTaskEventImpl(Date date, CachingTask task) {
        super(CachingTaskListEventTypes.ADD_TASK, date);
        this.task = task;
    }

    @Override
    public CachingTask getTask() {
        return task;
    }
}
