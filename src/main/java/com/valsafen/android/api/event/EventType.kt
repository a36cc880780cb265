package com.valsafen.android.api.event

/**
 * The key under which listeners of one kind of event are added.
 */
interface EventType<E>
