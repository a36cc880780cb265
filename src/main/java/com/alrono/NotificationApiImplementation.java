/*
 * Posts recommendation notifications built with ContentRecommendation and records each one in
 * NotificationStorage. The record lets a notification be listed, cancelled and later reposted
 * under the same id. addRecommendation checks the input, downloads the image, takes the next id
 * from storage, saves the record and only then calls notify. deleteRecommendation drops the record
 * first and then cancels the notification.
 */
package com.alrono;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.recommendation.app.ContentRecommendation;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;

import java.net.URL;

public class NotificationApiImplementation {

    /**
     * Returns the id under which the notification was posted and stored. It throws when title or
     * image is missing or the image URL cannot be opened.
     */
    public static int addRecommendation(ReadableMap getPreviewChannel) throws Exception {
        final ReactContext context = RecommendationsModule.myContext;
        String notificationTitle = getPreviewChannel.getString("title");
        String notificationText = getPreviewChannel.getString("description");
        String backgroundImageUrl = getPreviewChannel.getString("image");

        if(notificationTitle == null) {
            throw new Exception("No title provided");
        }
        String appPackageName = RecommendationsModule.myContext.getApplicationContext().getPackageName();

        // Like the rails' intents, it opens the package's MainActivity.
        Intent coolAppIntent = new Intent(Intent.ACTION_MAIN).setClassName(RecommendationsModule.myContext, appPackageName + ".MainActivity");

        String paramsToActivity = getPreviewChannel.getString("paramsToActivity");
        if(paramsToActivity != null) {
            coolAppIntent.putExtra("extra", paramsToActivity);
        }

        ContentRecommendation.Builder rec = new ContentRecommendation.Builder()
                .setGroup("trending")
                .setTitle(notificationTitle)
                .setText(notificationText)
                .setBadgeIcon(R.drawable.default_movies)
                .setContentIntentData(ContentRecommendation.INTENT_TYPE_ACTIVITY, coolAppIntent, 1, null);

        // The image check and download come before any id is taken, so a missing or unreachable
        // image throws without consuming an id or saving a record.
        if(backgroundImageUrl == null) {
            throw new Exception("Image was not provided");
        }
        URL url = new URL(backgroundImageUrl);
        // The download runs on the calling thread; BitmapFactory returns null when the bytes are
        // not a decodable image.
        Bitmap image = BitmapFactory.decodeStream(url.openStream());
        rec.setContentImage(image);

        ContentRecommendation cr = rec.build();
        Notification notificationObj = cr.getNotificationObject(RecommendationsModule.myContext);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationStorage storage = NotificationStorage.getInstance(RecommendationsModule.myContext);

        // The same id keys both the notification and its stored record, which deleteRecommendation
        // and restoreNotifications rely on.
        int id = storage.generateUniqueId();

        // Store the notification in internal storage
        storage.saveNotification(id, notificationTitle, notificationText, backgroundImageUrl, appPackageName, paramsToActivity);

        // The record is saved before notify; a failed save is only logged inside storage, so the
        // notification is still posted.
        notificationManager.notify(id, notificationObj);
        return id;
    }

    public static void deleteRecommendation(int id) {
        NotificationManager notificationManager = (NotificationManager) RecommendationsModule.myContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // For an unknown id, storage keeps every record and cancel finds nothing to remove, so
        // nothing changes.
        NotificationStorage.getInstance(RecommendationsModule.myContext).removeNotificationById(id);
        notificationManager.cancel(id);
    }

    public static WritableArray getAllRecommendations() {
        return NotificationStorage.getInstance(RecommendationsModule.myContext).getNotifications();
    }
}
