/*
 * Decides for each tag whether SDK log lines are produced, and fans those lines out. log and the
 * inline helpers write enabled lines to logcat and pass them to dispatchLog, which calls every
 * Logger.Listener. Tag state lives in two sets and an all-tags flag, all guarded by this object's
 * monitor. Every change goes through changeTags, which compares each known tag before and after
 * the change and, once the lock is released, tells the TagEnabledListeners of each difference.
 */
package com.valsafen.android.internal.util

import android.util.Log
import com.valsafen.android.api.util.Logger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's logger: decides which tags are enabled and hands the lines of enabled tags to the
 * listeners added through [Logger.addListener].
 */
object Logger2 : Logger {

    /**
     * Levels of [log], with the android.util.Log priority each one is written at.
     */
    enum class Level(val priority: Int) {
        VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR)
    }

    private val listeners = CopyOnWriteArrayList<Logger.Listener>()
    private val tagEnabledListeners = CopyOnWriteArrayList<TagEnabledListener>()
    private val enabledTags = HashSet<String>()
    private val disabledTags = HashSet<String>()
    private var allTagsEnabled = false

    override fun addListener(listener: Logger.Listener?) {
        if (listener != null) listeners.addIfAbsent(listener)
    }

    override fun removeListener(listener: Logger.Listener?) {
        listeners.remove(listener)
    }

    override fun availableTags(): Set<String> = setOf(
        Logger.ContentPlayer, Logger.THEOAds, Logger.Fullscreen, Logger.PictureInPicture,
        Logger.Chromecast, Logger.License, Logger.Cache, Logger.HTTP, Logger.CMCD, Logger.GoogleIMA,
        Logger.GoogleDAI, Logger.MediaTailor, Logger.HESP, Logger.TheoLive, Logger.Media3,
        Logger.Millicast
    )

    /**
     * Clears both sets as well as the flag, so tags that were enabled one by one are off
     * afterwards too.
     */
    override fun disableAllTags() = changeTags(emptyList()) {
        allTagsEnabled = false
        enabledTags.clear()
        disabledTags.clear()
    }

    override fun enableAllTags() = changeTags(emptyList()) {
        allTagsEnabled = true
        disabledTags.clear()
    }

    override fun enableTags(vararg tags: String) = changeTags(tags.asList()) {
        enabledTags.addAll(tags)
        disabledTags.removeAll(tags.toSet())
    }

    override fun disableTags(vararg tags: String) = changeTags(tags.asList()) {
        enabledTags.removeAll(tags.toSet())
        disabledTags.addAll(tags)
    }

    /**
     * disabledTags wins over the flag and over enabledTags: after enableAllTags and then
     * disableTags(x), x is off and every other tag is on. A tag in neither set is on only while
     * allTagsEnabled is true.
     */
    @Synchronized
    override fun isTagEnabled(tag: String): Boolean =
        tag !in disabledTags && (allTagsEnabled || tag in enabledTags)

    /**
     * Tells [listener] of every tag enabled or disabled from now on, starting with the tags that
     * are enabled already.
     */
    fun addTagEnabledListener(listener: TagEnabledListener) {
        tagEnabledListeners.addIfAbsent(listener)
        // The replay sends only onTagEnabled, once for each tag that is on among the available
        // tags and any tag still held in the two sets.
        knownTags().filter { isTagEnabled(it) }.forEach { listener.onTagEnabled(it) }
    }

    fun removeTagEnabledListener(listener: TagEnabledListener) {
        tagEnabledListeners.remove(listener)
    }

    /**
     * Hands a line to the listeners when its tag is enabled; [level] is an android.util.Log priority.
     */
    fun dispatchLog(level: Int, tag: String, message: String) {
        if (!isTagEnabled(tag)) return
        for (listener in listeners) {
            listener.log(level, tag, message)
            when (level) {
                Log.VERBOSE -> listener.logVerbose(tag, message)
                Log.DEBUG -> listener.logDebug(tag, message)
                Log.INFO -> listener.logInfo(tag, message)
                Log.WARN -> listener.logWarning(tag, message)
                // ASSERT is reported as an error; a priority outside VERBOSE to ASSERT reaches
                // only listener.log.
                Log.ERROR, Log.ASSERT -> listener.logError(tag, message)
            }
        }
    }

    /**
     * Writes a line of an enabled tag to logcat and to the listeners.
     */
    fun log(tag: String, message: String, level: Level = Level.DEBUG) {
        if (isTagEnabled(tag)) {
            Log.println(level.priority, tag, message)
            dispatchLog(level.priority, tag, message)
        }
    }

    /**
     * Inline with a lambda so the message string is built only when the tag is on; log then checks
     * the tag a second time.
     */
    inline fun v(tag: String, message: () -> String) {
        if (isTagEnabled(tag)) log(tag, message(), Level.VERBOSE)
    }

    inline fun i(tag: String, message: () -> String) {
        if (isTagEnabled(tag)) log(tag, message(), Level.INFO)
    }

    inline fun w(tag: String, message: () -> String) {
        if (isTagEnabled(tag)) log(tag, message(), Level.WARN)
    }

    @Synchronized
    private fun knownTags(): Set<String> = availableTags() + enabledTags + disabledTags

    /**
     * Runs [change] and tells the tag listeners of each tag whose state it changed.
     */
    private fun changeTags(tags: List<String>, change: () -> Unit) {
        val before: Map<String, Boolean>
        val after: Map<String, Boolean>
        synchronized(this) {
            // The tags being changed are added so that a tag named for the first time is compared
            // too: enableTags(x) with x unknown gives before false and after true, so
            // onTagEnabled(x) is sent. change runs under the same lock as both snapshots.
            val known = knownTags() + tags
            before = known.associateWith { isTagEnabled(it) }
            change()
            after = known.associateWith { isTagEnabled(it) }
        }
        // Listeners are called after the lock is released, so their callbacks do not run while
        // holding this object's monitor.
        for ((tag, enabled) in after) {
            if (before[tag] == enabled) continue
            for (listener in tagEnabledListeners) {
                if (enabled) listener.onTagEnabled(tag) else listener.onTagDisabled(tag)
            }
        }
    }
}
