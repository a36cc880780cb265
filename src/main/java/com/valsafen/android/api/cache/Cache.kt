package com.valsafen.android.api.cache

/**
 * The offline cache of the player.
 */
interface Cache {
    val tasks: CachingTaskList
}
