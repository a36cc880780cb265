/*
 * Owns every caching task of an application context. Each task is built with the shared network
 * manager and cacher registry and has this cache as its listener. Task updates and removals
 * therefore come back here and are written to, or deleted from, the record collection under
 * filesDir/valsafen_cache/. TaskList exposes the tasks as a list and also dispatches add and
 * remove events. Construction sets up the DrmDataStore singleton if there is none and restores the
 * stored tasks.
 */
package com.valsafen.android.internal.cache

import android.content.Context
import com.valsafen.android.api.cache.Cache
import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.cache.CachingTask
import com.valsafen.android.api.cache.CachingTaskList
import com.valsafen.android.api.event.cache.CacheEvent
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.cache.model.CachingTaskRecord
import com.valsafen.android.internal.cache.model.collection.CachingTaskCollection
import com.valsafen.android.internal.event.DefaultEventDispatcher
import com.valsafen.android.internal.event.cache.tasklist.AddTaskEventImpl
import com.valsafen.android.internal.event.cache.tasklist.RemoveTaskEventImpl
import com.valsafen.android.internal.network.ContextNetworkFactory
import com.valsafen.android.internal.network.NetworkManager
import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking

/**
 * The process-wide offline cache of an application context, as ValsaFenGlobal hands it out. Its
 * tasks are kept as records under the app's files, and the tasks of earlier runs come back from
 * them.
 */
internal class ContextCache(private val context: Context) : Cache, CachingTaskImpl.Listener {

    private val network = NetworkManager(null, ContextNetworkFactory(context))

    private val sourceCacherRegistry = SourceCacherRegistry()

    private val records = CachingTaskCollection(File(context.filesDir, "valsafen_cache").path + "/")

    private val taskList = TaskList()

    override val tasks: CachingTaskList
        get() = taskList

    init {
        // The first cache created sets the shared store; later caches reuse it.
        if (DrmDataStore.instance == null) {
            DrmDataStore.instance = DrmDataStore(context)
        }
        // Blocks the constructing thread until all records are read; restored tasks are listed
        // without any AddTaskEvent.
        runBlocking { records.getAll() }.forEach {
            taskList.entries += newTask(it.id, it.sourceDescription, it.parameters, it.progress)
        }
    }

    override fun createTask(source: SourceDescription, parameters: CachingParameters): CachingTask {
        // The random UUID serves as both the task id and the record key, and removal uses that
        // key.
        val task = newTask(UUID.randomUUID().toString(), source, parameters, CachingProgress())
        // The record is written before the task is listed and announced.
        records.add(CachingTaskRecord(task.id, task.id, source, parameters, task.progress))
        taskList.entries += task
        taskList.dispatchEvent(AddTaskEventImpl(Date(), task))
        return task
    }

    /**
     * Linear search over the live list; returns null when no task has the id, as after removal.
     */
    fun getTask(id: String): CachingTaskImpl? = taskList.entries.firstOrNull { it.id == id }

    override fun onUpdateTask(cachingTask: CachingTaskImpl, entry: CachingTaskRecord) {
        // Every task update writes the task's record again.
        records.add(entry)
    }

    override fun onRemoveTask(cachingTask: CachingTaskImpl) {
        records.removeEntryWithKey(cachingTask.id)
        taskList.entries.remove(cachingTask)
        // Listeners hear of a removal only after the record and the list entry are gone.
        taskList.dispatchEvent(RemoveTaskEventImpl(Date(), cachingTask))
    }

    private fun newTask(id: String, source: SourceDescription, parameters: CachingParameters, progress: CachingProgress) =
        CachingTaskImpl(id, source, parameters, progress, context.applicationContext, network, sourceCacherRegistry)
            .also { it.setListener(this) }

    private class TaskList(
        val entries: MutableList<CachingTaskImpl> = CopyOnWriteArrayList(),
    ) : DefaultEventDispatcher<CacheEvent<*>>(), CachingTaskList, List<CachingTask> by entries
}
