package com.google.android.gms.cast.framework;

/**
 * Stand-in for play-services-cast-framework's CastSession (see CastContext): a session with the
 * stand-in receiver, made by the session manager.
 */
public class CastSession extends Session {
}
