package com.valsafen.android.api.cache

/**
 * The offline licence of a caching task.
 */
interface CachingTaskLicense
