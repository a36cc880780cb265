/*
 * Player event keyed by DESTROY; it carries nothing beyond its type and date.
 */
package com.valsafen.android.api.event.player

interface DestroyEvent : PlayerEvent<DestroyEvent>
