/*
 * Builds the MediaRouter dialog to show when casting is requested. If nothing matching is being
 * cast, it returns a chooser limited to the selector's routes. Otherwise it returns a controller
 * for the current route.
 */
package com.valsafen.android.internal.cast.chromecast;

import android.app.Dialog;
import android.content.Context;

import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

/**
 * Factory for creating a chooser or controller dialog for the cast device.
 */
public class CastDialogFactory {

    /**
     * Returns a chooser dialog when no usable route is selected, and a controller dialog when a
     * matching route is already active.
     */
    public static Dialog createDialog(MediaRouter router,
                                      MediaRouteSelector routeSelector,
                                      Context context) {

        // MediaRouter always reports a selected route, the default one when nothing is chosen, so
        // route is never null here.
        final MediaRouter.RouteInfo route = router.getSelectedRoute();
        Dialog mediaRouteDialog;
        // The default route, or a route that doesn't fit the selector, counts as not casting, so
        // the user has to pick a device.
        if (route.isDefault() || !route.matchesSelector(routeSelector)) {
            mediaRouteDialog = new MediaRouteChooserDialog(context);
            ((MediaRouteChooserDialog) mediaRouteDialog).setRouteSelector(routeSelector);
        } else {
            // The controller dialog gets no selector, because it acts on the route that is already
            // selected.
            mediaRouteDialog = new MediaRouteControllerDialog(context);
        }
        // The dialog is returned without being shown; the caller must show it.
        return mediaRouteDialog;
    }
}
