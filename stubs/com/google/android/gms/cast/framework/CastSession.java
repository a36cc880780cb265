/*
 * The library's sessions load media through their RemoteMediaClient; here load only stores it.
 */
package com.google.android.gms.cast.framework;

/**
 * Stand-in for play-services-cast-framework's CastSession (see CastContext): a session with the
 * stand-in receiver, made by the session manager. It keeps what the sender gives the receiver to
 * play (load), so that a run can read it (getMedia); nothing is played.
 */
public class CastSession extends Session {
    private Object media;

    public void load(Object media) {
        this.media = media;
    }

    public Object getMedia() {
        return media;
    }
}
