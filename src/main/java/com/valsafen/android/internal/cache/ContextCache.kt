package com.valsafen.android.internal.cache

import android.content.Context
import com.valsafen.android.api.cache.Cache
import com.valsafen.android.api.cache.CachingTask
import com.valsafen.android.api.cache.CachingTaskList

/**
 * The process-wide offline cache of an application context, as ValsaFenGlobal hands it out.
 */
internal class ContextCache(private val context: Context) : Cache {

    private val taskList = TaskList()

    override val tasks: CachingTaskList
        get() = taskList

    private class TaskList(
        val entries: MutableList<CachingTask> = mutableListOf(),
    ) : CachingTaskList, List<CachingTask> by entries
}
