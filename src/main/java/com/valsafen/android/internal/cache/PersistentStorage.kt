package com.valsafen.android.internal.cache

import android.app.Application

/**
 * The storage that outlives a session, held by Environment2 beside its SessionStorage.
 */
internal class PersistentStorage(application: Application)
