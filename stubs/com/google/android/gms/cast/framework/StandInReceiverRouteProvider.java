package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

/**
 * Stand-in for a Cast device on the network (see CastContext): one remote route of the cast
 * category, which the route chooser lists and which can be selected.
 */
class StandInReceiverRouteProvider extends MediaRouteProvider {

    StandInReceiverRouteProvider(Context context, String castCategory) {
        super(context);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(castCategory);
        MediaRouteDescriptor route = new MediaRouteDescriptor.Builder("stand-in-receiver", "Stand-in receiver")
                .addControlFilter(filter)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setConnectionState(MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED)
                .setEnabled(true)
                .build();
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        // This controller does nothing on select, volume or control requests, and the route stays
        // disconnected; a real receiver's route would connect and report its state.
        return new RouteController() {
        };
    }
}
