package com.valsafen.android.api.cast.chromecast

import com.valsafen.android.api.source.SourceDescription

/**
 * Managed source description callback
 *
 * You can use this callback to modify source descriptions while interactions with the remote player are happening.
 * This way your UI can be updated to either the local or remote source, for example.
 */
interface ChromecastConnectionCallback {
    /** This method is invoked just before a source is attempted to be loaded in the RemotePlayer.
     * Returned sourceDescription will be loaded instead i.e. playback will continue playback of loadedSrc from previous
     * <player>.
     *
     * @param sourceDescription the newly loaded source description ready to be loaded onto the RemotePlayer.
     * @return modified newly loaded source description to be attempted to join the RemotePlayer, instead of the original one.*/
    fun onJoin(sourceDescription: SourceDescription?): SourceDescription? = null

    /** Suspending variant of [onJoin]; by default it returns the result of [onJoin]. */
    suspend fun onJoinAsync(sourceDescription: SourceDescription?): SourceDescription? = onJoin(sourceDescription)

    /** This method is invoked right before switching back from the RemotePlayer to the local Player. Returned sourceDescription
     * will be loaded instead i.e. playback will continue loadedSrc on the RemotePlayer
     *
     * @param sourceDescription currently loaded source description ready to be loaded onto the local Player.
     * @return modified source description to be loaded onto the local ValsaFen.*/
    fun onLeave(sourceDescription: SourceDescription?): SourceDescription? = null

    /** Suspending variant of [onLeave]; by default it returns the result of [onLeave]. */
    suspend fun onLeaveAsync(sourceDescription: SourceDescription?): SourceDescription? = onLeave(sourceDescription)

    /** This method is invoked right before switching back from the local Player to the RemotePlayer i.e. starts casting.
     * Returned sourceDescription will be loaded instead i.e. playback will continue loadedSrc from the local Player to start
     * playing loadedSrc from the beginning ( expect when startReturnOffset=true is enabled).
     *
     * @param sourceDescription currently loaded source description ready to be loaded onto the RemotePlayer.
     * @return modified source description to be loaded onto the RemotePlayer.*/
    fun onStart(sourceDescription: SourceDescription?): SourceDescription? = null

    /** Suspending variant of [onStart]; by default it returns the result of [onStart]. */
    suspend fun onStartAsync(sourceDescription: SourceDescription?): SourceDescription? = onStart(sourceDescription)

    /** This method is invoked right before switching back from the RemotePlayer to the local Player i.e. stopping casting.
     * Returned sourceDescription will be loaded instead i.e. playback will continue loadedSrc from the RemotePlayer.
     *
     * @param sourceDescription currently loaded source description ready to be loaded onto the RemotePlayer.
     * @return modified source description to be loaded onto the RemotePlayer.*/
    fun onStop(sourceDescription: SourceDescription?): SourceDescription? = null

    /** Suspending variant of [onStop]; by default it returns the result of [onStop]. */
    suspend fun onStopAsync(sourceDescription: SourceDescription?): SourceDescription? = onStop(sourceDescription)
}
