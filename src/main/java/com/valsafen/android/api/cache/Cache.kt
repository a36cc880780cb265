/*
 * Creates caching tasks and keeps them in a list that raises events when tasks are added or
 * removed.
 */
package com.valsafen.android.api.cache

import com.valsafen.android.api.source.SourceDescription

/**
 * The offline cache of the player.
 */
interface Cache {
    val tasks: CachingTaskList

    /** Adds a task that caches [source] as [parameters] say; it waits for [CachingTask.start]. */
    fun createTask(source: SourceDescription, parameters: CachingParameters): CachingTask
}
