/*
 * Unlike the library's CastContext, this one reads no OptionsProvider from the manifest and does
 * not check the thread. The receiver application is always the default media receiver.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

/**
 * Stand-in for play-services-cast-framework's CastContext, whose cast runtime comes from Google
 * Play services and can't run here. It publishes one stand-in receiver route to the media router
 * (StandInReceiverRouteProvider) and keeps the session manager, which starts a session when a
 * route of the cast category is selected (in the route chooser) and ends it when it is unselected.
 * Only what the project's cast code calls is here.
 */
public class CastContext {

    private static CastContext sharedInstance;

    private final SessionManager sessionManager;
    private final MediaRouteSelector mergedSelector;

    private CastContext(Context context) {
        String category = CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID);
        mergedSelector = new MediaRouteSelector.Builder().addControlCategory(category).build();
        MediaRouter router = MediaRouter.getInstance(context);
        router.addProvider(new StandInReceiverRouteProvider(context, category));
        sessionManager = new SessionManager(router);
        router.addCallback(mergedSelector, sessionManager.routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    /** Must be called on the main thread, as the media router is used there. */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext(context.getApplicationContext());
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public MediaRouteSelector getMergedSelector() {
        return mergedSelector;
    }
}
