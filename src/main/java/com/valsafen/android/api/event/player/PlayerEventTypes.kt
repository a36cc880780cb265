/*
 * Holds one shared EventType key per player event. Each key is built from a lowercase name, many
 * of which match HTML media element events, and is typed by the interface its listeners receive.
 * @JvmField makes each key a static field for Java callers. The type parameter lets the compiler
 * hand a listener the right event interface, so handlers need no casts.
 */
package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.EventType
import com.valsafen.android.internal.event.EventTypeImpl

/**
 * The types of the player events.
 */
object PlayerEventTypes {
    /**
     * The CANPLAY, CANPLAYTHROUGH, ENDED, LOADEDDATA, LOADEDMETADATA, PAUSE, PLAY and ENCRYPTED
     * events all carry currentTime.
     */
    @JvmField
    val CANPLAY: EventType<CanPlayEvent> = EventTypeImpl("canplay")

    @JvmField
    val CANPLAYTHROUGH: EventType<CanPlayThroughEvent> = EventTypeImpl("canplaythrough")

    /**
     * Its event carries a ContentProtectionException, which is a ValsaFenException subtype, so its
     * code reads like that of any player error.
     */
    @JvmField
    val CONTENTPROTECTIONERROR: EventType<ContentProtectionErrorEvent> = EventTypeImpl("contentprotectionerror")

    @JvmField
    val CONTENTPROTECTIONSUCCESS: EventType<ContentProtectionSuccessEvent> = EventTypeImpl("contentprotectionsuccess")

    /**
     * Its event carries the nullable new source; SOURCECHANGE below is a separate key with its own
     * event interface.
     */
    @JvmField
    val CURRENTSOURCECHANGE: EventType<CurrentSourceChangeEvent> = EventTypeImpl("currentsourcechange")

    @JvmField
    val DESTROY: EventType<DestroyEvent> = EventTypeImpl("destroy")

    /**
     * The duration its event reports may be null.
     */
    @JvmField
    val DURATIONCHANGE: EventType<DurationChangeEvent> = EventTypeImpl("durationchange")

    /**
     * The key is named ENCRYPTED, but its event interface is MediaEncryptedEvent.
     */
    @JvmField
    val ENCRYPTED: EventType<MediaEncryptedEvent> = EventTypeImpl("encrypted")

    @JvmField
    val ENDED: EventType<EndedEvent> = EventTypeImpl("ended")

    /**
     * Its ErrorEvent is the one in the player package, not the Chromecast package's type with the
     * same simple name, so imports must pick the right one.
     */
    @JvmField
    val ERROR: EventType<ErrorEvent> = EventTypeImpl("error")

    /**
     * The keySystemId its event carries may be null.
     */
    @JvmField
    val LICENSEREQUESTGENERATED: EventType<LicenseRequestGeneratedEvent> = EventTypeImpl("licenserequestgenerated")

    @JvmField
    val LOADEDDATA: EventType<LoadedDataEvent> = EventTypeImpl("loadeddata")

    @JvmField
    val LOADEDMETADATA: EventType<LoadedMetadataEvent> = EventTypeImpl("loadedmetadata")

    @JvmField
    val LOADSTART: EventType<LoadStartEvent> = EventTypeImpl("loadstart")

    @JvmField
    val PAUSE: EventType<PauseEvent> = EventTypeImpl("pause")

    @JvmField
    val PLAY: EventType<PlayEvent> = EventTypeImpl("play")

    @JvmField
    val PLAYING: EventType<PlayingEvent> = EventTypeImpl("playing")

    @JvmField
    val PROGRESS: EventType<ProgressEvent> = EventTypeImpl("progress")

    @JvmField
    val RATECHANGE: EventType<RateChangeEvent> = EventTypeImpl("ratechange")

    @JvmField
    val READYSTATECHANGE: EventType<ReadyStateChangeEvent> = EventTypeImpl("readystatechange")

    @JvmField
    val RESIZE: EventType<ResizeEvent> = EventTypeImpl("resize")

    @JvmField
    val SEEKED: EventType<SeekedEvent> = EventTypeImpl("seeked")

    @JvmField
    val SEEKING: EventType<SeekingEvent> = EventTypeImpl("seeking")

    @JvmField
    val SOURCECHANGE: EventType<SourceChangeEvent> = EventTypeImpl("sourcechange")

    @JvmField
    val TIMEUPDATE: EventType<TimeUpdateEvent> = EventTypeImpl("timeupdate")

    @JvmField
    val VOLUMECHANGE: EventType<VolumeChangeEvent> = EventTypeImpl("volumechange")

    @JvmField
    val WAITING: EventType<WaitingEvent> = EventTypeImpl("waiting")

}
