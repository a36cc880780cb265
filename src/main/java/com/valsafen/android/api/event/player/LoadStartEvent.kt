/*
 * Player event keyed by LOADSTART; it carries nothing beyond its type and date.
 */
package com.valsafen.android.api.event.player

interface LoadStartEvent : PlayerEvent<LoadStartEvent>
