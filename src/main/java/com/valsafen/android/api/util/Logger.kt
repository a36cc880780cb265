package com.valsafen.android.api.util

interface Logger {

    /**
     * Every callback has an empty default body, so an implementation overrides only the levels it
     * wants to receive.
     */
    interface Listener{
        /**
         * A log event with a log level.
         */
        fun log(logLevel: Int, tag: String, message: String) {}

        /**
         * An info log event.
         */
        fun logInfo(tag: String, message: String) {}

        /**
         * A debug log event.
         */
        fun logDebug(tag: String, message: String) {}

        /**
         * A warning log event.
         */
        fun logWarning(tag: String, message: String) {}

        /**
         * An error log event.
         */
        fun logError(tag: String, message: String) {}

        /**
         * A verbose log event.
         */
        fun logVerbose(tag: String, message: String) {}
    }

    /**
     * Adds a listener for log messages.
     */
    fun addListener(listener: Listener?)

    /**
     * Removes a listener for log messages.
     */
    fun removeListener(listener: Listener?)

    /**
     * Returns all the supported log tags.
     *
     * The log tag constants of this interface have values starting with THEO_.
     * E.g. `logger.enableTags(Logger.ContentPlayer)`
     *
     * You may also provide your own log tag, and filter on that instead of these constants.
     * E.g. `logger.enableTags("MyTag")`
     * @return set of available log tags.
     */
    fun availableTags(): Set<String>

    /**
     * Disables all log messages.
     *
     * E.g. `logger.disableAllTags()`
     */
    fun disableAllTags()

    /**
     * Enables all log messages.
     *
     * E.g. `logger.enableAllTags()`
     */
    fun enableAllTags()

    /**
     * Enables messages with given log tags.
     * For a list of supported log tags see the [ContentPlayer] constants.
     *
     * You may provide multiple tags at the same time.
     * E.g. `logger.enableTags(Logger.ContentPlayer, Logger.Fullscreen)`
     * @param tags to enable logging for.
     */
    fun enableTags(vararg tags: String)

    /**
     * Disables messages with given log tags.
     * For a list of supported log tags see the [ContentPlayer] constants.
     *
     * You may provide multiple tags at the same time.
     * E.g. `logger.disableTags(Logger.ContentPlayer, Logger.Fullscreen)`
     * @param tags to disable logging for.
     */
    fun disableTags(vararg tags: String)

    /**
     * Determines whether log messages with given tags are enabled or not.
     * For a list of supported log tags see the [ContentPlayer] constants.
     *
     * @return true if enabled.
     */
    fun isTagEnabled(tag: String): Boolean


    /**
     * Tag values are fixed strings that all start with THEO_. Changing one changes which messages
     * an existing enableTags or disableTags call matches.
     */
    companion object {
        /**
         * Log tag for messages from the content player.
         */
        const val ContentPlayer = "THEO_ContentPlayer"

        /**
         * Log tag for THEOAds messages.
         */
        const val THEOAds = "THEO_THEOAds"

        /**
         * Log tag for fullscreen specific messages.
         */
        const val Fullscreen = "THEO_Fullscreen"

        /**
         * Log tag for picture in picture specific messages.
         */
        const val PictureInPicture = "THEO_PictureInPicture"

        /**
         * Log tag for Chromecast specific messages.
         */
        const val Chromecast = "THEO_Chromecast"

        /**
         * Log tag for License validation messages.
         */
        const val License = "THEO_License"

        /**
         * Log tag for Cache/Download management.
         */
        const val Cache = "THEO_Cache"

        /**
         * Log tag for HTTP interactions.
         */
        const val HTTP = "THEO_HTTP"

        /**
         * Log tag for CMCD events.
         */
        const val CMCD = "THEO_CMCD"

        /**
         * Log tag for Google IMA related events.
         */
        const val GoogleIMA = "THEO_GoogleIMA"

        /**
         * Log tag for Google DAI related events.
         */
        const val GoogleDAI = "THEO_GoogleDAI"

        /**
         * Log tag for MediaTailor related events.
         */
        const val MediaTailor = "THEO_MediaTailor"

        /**
         * Log tag for HESP related events.
         */
        const val HESP = "THEO_HESP"

        /**
         * Log tag for TheoLive related events.
         */
        const val TheoLive = "THEO_Live"

        /**
         * Log tag for media3 backed implementations.
         */
        const val Media3 = "THEO_Media3"

        /**
         * Log tag for Millicast implementation
         */
        const val Millicast = "THEO_Millicast"
    }
}
