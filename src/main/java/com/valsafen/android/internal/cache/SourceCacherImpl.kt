/*
 * Records the task id given to init and, on removeFiles, deletes the folder at the cache path plus
 * that id.
 */
package com.valsafen.android.internal.cache

import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.util.FileUtil
import java.io.File

/**
 * The base of the legacy file-cache cachers, which keep a task's records under
 * `<cachePath><task id>/`. No legacy cacher is registered in this build; a task that a registered
 * legacy factory takes only deletes the files of that cacher.
 */
internal abstract class SourceCacherImpl(private val cachePath: String) : SourceCacher {
    protected lateinit var id: String

    override fun init(id: String, source: SourceDescription, parameters: CachingParameters) {
        this.id = id
    }

    override fun removeFiles() {
        // init must run first, or reading the lateinit id throws. cachePath is joined to the id as
        // is: "/c/" plus "abc" gives "/c/abc".
        FileUtil.deleteDirectory(File(cachePath + id))
    }
}
