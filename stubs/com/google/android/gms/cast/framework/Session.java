package com.google.android.gms.cast.framework;

/**
 * Stand-in for play-services-cast-framework's Session (see CastContext): the type the session
 * listeners are bound to.
 */
public abstract class Session {
}
