/*
 * Keeps a persistent list of posted recommendations in a private SharedPreferences file, as one
 * JSON array string, beside a counter that hands out ids. getInstance creates one process-wide
 * instance. Its synchronized methods each read the whole array or counter, change it and write it
 * back with apply, so id generation, save and remove do not interleave with one another.
 * getNotifications converts the list for the React side, and restoreNotifications rebuilds a
 * notification from each record and reposts it.
 */
package com.alrono;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.recommendation.app.ContentRecommendation;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationStorage {

    private static final String PREFS_NAME = "NotificationStorage";
    private static final String KEY_NOTIFICATIONS = "notifications";
    /**
     * Holds the highest id handed out so far; while the key is absent, the counter reads as 0.
     */
    private static final String LAST_ID_KEY = "last_notification_id";
    private final SharedPreferences sharedPreferences;
    /**
     * Kept for restoreNotifications, which needs a context to build intents and to get the
     * notification service.
     */
    private final Context context;


    /**
     * Created on the first getInstance call and reused for the rest of the process.
     */
    private static NotificationStorage storage;

    private NotificationStorage(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The context passed on the first call is the one kept; any context passed later is ignored.
     */
    public static synchronized  NotificationStorage getInstance(Context context) {
        if (storage == null) {
            storage = new NotificationStorage(context);
        }
        return storage;
    }

    /**
     * Reads the counter, adds one and stores the result. A stored 4 yields 5 and stores 5; with
     * nothing stored, the first id is 1. apply writes to disk in the background but updates the
     * in-memory preferences at once, so the next call already sees the new value.
     */
    public synchronized int generateUniqueId() {
        // Get the last used ID
        int lastId = sharedPreferences.getInt(LAST_ID_KEY, 0);
        // Increment the last ID
        int newId = lastId + 1;
        // Save the new last ID
        sharedPreferences.edit().putInt(LAST_ID_KEY, newId).apply();
        return newId;
    }

    /**
     * Appends the record without checking for an existing entry with the same id. JSONObject.put
     * with a null value removes the key, so a null description or image is simply absent from the
     * record. Errors are logged, never thrown to the caller.
     */
    public synchronized void saveNotification(Integer id, String title, String description, String image, String intent, String extra) {
        try {
            JSONArray notifications = getStoredNotifications();

            JSONObject notification = new JSONObject();
            notification.put("id", id);
            notification.put("title", title);
            notification.put("description", description);
            notification.put("image", image);
            notification.put("intent", intent);
            if(extra != null) {
                notification.put("extra", extra);
            }

            notifications.put(notification);

            sharedPreferences.edit().putString(KEY_NOTIFICATIONS, notifications.toString()).apply();
        } catch (Exception e) {
            Log.d("ERROR", "Failed to save notification", e);
        }
    }
    /**
     * Converts each record to a React map. description falls back to null when absent, while id,
     * title, image and intent are required. The try wraps the whole loop, so the first record
     * missing a required field ends the scan and only the records before it are returned.
     */
    public WritableArray getNotifications() {
        WritableArray notificationsArray = Arguments.createArray();

        JSONArray notifications = getStoredNotifications();

        try {
            for (int i = 0; i < notifications.length(); i++) {
                WritableMap notificationMap = Arguments.createMap();
                JSONObject notification = notifications.getJSONObject(i);
                notificationMap.putInt("id", notification.getInt("id"));
                notificationMap.putString("title", notification.getString("title"));
                notificationMap.putString("description", notification.optString("description", null));
                notificationMap.putString("image", notification.getString("image"));
                notificationMap.putString("intent", notification.getString("intent"));
                if(notification.has("extra")) {
                    notificationMap.putString("extra", notification.getString("extra"));
                }
                notificationsArray.pushMap(notificationMap); // Add object to the array
            }
        } catch (Exception e) {
            Log.d("ERROR", "Failed to get notifications", e);
        }

        return notificationsArray;
    }

    /** Reposts every stored notification under its stored id. */
    public void restoreNotifications() {
        JSONArray notifications = getStoredNotifications();

        for (int i = 0; i < notifications.length(); i++) {

            // Each record has its own try, so a bad record is skipped and the loop moves on to the
            // next one.
            try {
                String notificationTitle = notifications.getJSONObject(i).getString("title");
                String notificationText= notifications.getJSONObject(i).optString("description", null);
                String backgroundImageUrl = notifications.getJSONObject(i).getString("image");
                String intentPackageName = notifications.getJSONObject(i).getString("intent");
                // The intent is rebuilt from the stored package name, targeting
                // packageName.MainActivity as addRecommendation does.
                Intent coolAppIntent = new Intent(Intent.ACTION_MAIN).setClassName(context, intentPackageName + ".MainActivity");
                String extraParam = null;
                if(notifications.getJSONObject(i).has("extra")) {
                    extraParam = notifications.getJSONObject(i).getString("extra");
                }
                if(extraParam != null) {
                    coolAppIntent.putExtra("extra", extraParam);
                }

                ContentRecommendation.Builder rec = new ContentRecommendation.Builder()
                        .setGroup("Trending")
                        .setTitle(notificationTitle)
                        .setText(notificationText)
                        .setBadgeIcon(R.drawable.default_movies)
                        .setContentIntentData(ContentRecommendation.INTENT_TYPE_ACTIVITY, coolAppIntent, 1, null);

                // A failed image download leaves the recommendation without a content image; the
                // notification is still posted.
                try {
                    URL url = new URL(backgroundImageUrl);
                    Bitmap image = BitmapFactory.decodeStream(url.openStream());
                    rec.setContentImage(image);
                } catch (Exception ignored) {}

                ContentRecommendation cr = rec.build();
                Notification notificationObj = cr.getNotificationObject(context);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Posting under the stored id replaces any notification already shown with that id
                // instead of adding a second one.
                notificationManager.notify(notifications.getJSONObject(i).getInt("id"), notificationObj);
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Copies each record whose id differs into a new array and writes that array back. All records
     * with a matching id are dropped at once, and an unknown id leaves the list unchanged. If any
     * record cannot be read, the catch skips the write and the stored list stays as it was.
     */
    public synchronized void removeNotificationById(int id) {
        JSONArray currentNotifications = getStoredNotifications();

        // Create a new JSONArray to hold the updated list
        JSONArray updatedNotifications = new JSONArray();

        try {
            for (int i = 0; i < currentNotifications.length(); i++) {
                JSONObject notification = currentNotifications.getJSONObject(i);

                int notificationId = notification.getInt("id");

                if (notificationId != id) {
                    updatedNotifications.put(notification);
                }
            }

            sharedPreferences.edit().putString(KEY_NOTIFICATIONS, updatedNotifications.toString()).apply();

        } catch (Exception e) {
            Log.d("ERROR", "Failed to remove notification with ID: " + id, e);
        }
    }


    /**
     * An absent key reads as an empty array. A string that does not parse is logged and also read
     * as empty, so the next save writes back only the new record.
     */
    private JSONArray getStoredNotifications() {
        try {
            String notificationsString = sharedPreferences.getString(KEY_NOTIFICATIONS, "[]");
            return new JSONArray(notificationsString);
        } catch (Exception e) {
            Log.d("ERROR", "Failed to get internally stored notifications", e);
            return new JSONArray();
        }
    }
}
