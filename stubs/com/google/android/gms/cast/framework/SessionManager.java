/*
 * Unlike the library's manager, this one ignores the session class given with a listener, so every
 * listener gets CastSession callbacks. Sessions are never resumed, and onSessionEnded always
 * reports error 0. The starting and started callbacks both run at once inside the router's
 * selection callback.
 */
package com.google.android.gms.cast.framework;

import androidx.annotation.NonNull;
import androidx.mediarouter.media.MediaRouter;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for play-services-cast-framework's SessionManager (see CastContext): a session starts
 * when the cast route is selected (starting, then started) and ends when it is unselected or
 * endCurrentSession unselects it (ending, then ended).
 */
public class SessionManager {

    private final MediaRouter router;
    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private CastSession currentSession;

    final MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(@NonNull MediaRouter router, @NonNull MediaRouter.RouteInfo route, int reason) {
            if (currentSession == null && route.getProviderInstance() instanceof StandInReceiverRouteProvider) {
                startSession();
            }
        }

        @Override
        public void onRouteUnselected(@NonNull MediaRouter router, @NonNull MediaRouter.RouteInfo route, int reason) {
            if (currentSession != null && route.getProviderInstance() instanceof StandInReceiverRouteProvider) {
                endSession();
            }
        }
    };

    SessionManager(MediaRouter router) {
        this.router = router;
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    /** Unselects the cast route; stopCasting tells the router whether the receiver stops too. */
    public void endCurrentSession(boolean stopCasting) {
        if (currentSession != null) {
            router.unselect(stopCasting ? MediaRouter.UNSELECT_REASON_STOPPED : MediaRouter.UNSELECT_REASON_DISCONNECTED);
        }
    }

    private void startSession() {
        CastSession session = new CastSession();
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionStarting(session);
        }
        currentSession = session;
        String sessionId = UUID.randomUUID().toString();
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionStarted(session, sessionId);
        }
    }

    private void endSession() {
        CastSession session = currentSession;
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionEnding(session);
        }
        currentSession = null;
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionEnded(session, 0);
        }
    }
}
