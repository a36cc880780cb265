/*
 * Checks Logger2 through the Logger interface and through its own dispatch and tag-listener calls.
 * Lines reach a listener only for enabled tags. enableAllTags also covers tags the logger does not
 * declare, until such a tag is disabled. Tag listeners hear each real change of state once.
 * Logger2 is one shared object, so reset removes the listener and disables every tag after each
 * test to keep the tests apart.
 */
package com.valsafen.android.internal.util

import android.util.Log
import com.valsafen.android.api.util.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class Logger2Test {

    private val lines = mutableListOf<String>()
    private val listener = object : Logger.Listener {
        override fun logInfo(tag: String, message: String) {
            lines += "I/$tag: $message"
        }

        override fun logError(tag: String, message: String) {
            lines += "E/$tag: $message"
        }
    }
    private val logger: Logger = Logger2

    @After
    fun reset() {
        logger.removeListener(listener)
        logger.disableAllTags()
    }

    @Test
    fun listenersReceiveTheLinesOfEnabledTagsOnly() {
        logger.addListener(listener)
        logger.enableTags(Logger.License, Logger.Cache)
        // Cache is enabled and then disabled, so only License stays on and the Cache line below is
        // dropped.
        logger.disableTags(Logger.Cache)

        Logger2.dispatchLog(Log.INFO, Logger.License, "checked")
        Logger2.dispatchLog(Log.ERROR, Logger.Cache, "hidden")
        // A tag nobody enabled is simply not delivered.
        Logger2.dispatchLog(Log.ERROR, "NoSuchTag", "hidden")

        assertEquals(listOf("I/THEO_License: checked"), lines)
        assertFalse(logger.isTagEnabled("NoSuchTag"))
        assertTrue(Logger.License in logger.availableTags())
    }

    @Test
    fun enableAllTagsCoversOwnTagsUntilOneIsDisabled() {
        logger.enableAllTags()
        assertTrue(logger.isTagEnabled("MyTag"))
        logger.disableTags("MyTag")
        assertFalse(logger.isTagEnabled("MyTag"))
        assertTrue(logger.isTagEnabled(Logger.HTTP))
        logger.disableAllTags()
        assertFalse(logger.isTagEnabled(Logger.HTTP))
    }

    @Test
    fun tagListenersHearEachChangeOnce() {
        val changes = mutableListOf<String>()
        val tagListener = object : TagEnabledListener {
            override fun onTagEnabled(tag: String) { changes += "+$tag" }
            override fun onTagDisabled(tag: String) { changes += "-$tag" }
        }
        logger.enableTags(Logger.Media3)
        Logger2.addTagEnabledListener(tagListener)
        // Enabling a tag that is already on reports nothing. The list therefore holds only this
        // test's disable, and nothing from after the listener is removed.
        logger.enableTags(Logger.Media3)
        logger.disableAllTags()
        Logger2.removeTagEnabledListener(tagListener)
        logger.enableTags(Logger.Media3)
        assertEquals(listOf("+THEO_Media3", "-THEO_Media3"), changes)
    }
}
