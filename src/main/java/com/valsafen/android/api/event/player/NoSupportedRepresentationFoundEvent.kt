/*
 * Player event that carries nothing beyond its type and date.
 */
package com.valsafen.android.api.event.player

interface NoSupportedRepresentationFoundEvent : PlayerEvent<NoSupportedRepresentationFoundEvent>
