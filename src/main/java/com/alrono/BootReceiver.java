/*
 * Restores the stored notifications on a new thread at boot, while goAsync keeps the broadcast
 * open until that restore returns.
 */
package com.alrono;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-posts the stored legacy recommendations after a reboot, off the main thread, since it
 * downloads their images.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The pending result outlives onReceive, and finish() on the worker thread releases it
        // once the restore is done.
        PendingResult result = goAsync();
        NotificationStorage storage = NotificationStorage.getInstance(context.getApplicationContext());
        new Thread(() -> {
            storage.restoreNotifications();
            result.finish();
        }).start();
    }
}
