// Stand-in for androidx.recommendation's ContentRecommendation (not served): a recommendation's
// fields, built by its Builder, turned into the notification that the TV launcher shows.
package androidx.recommendation.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

public final class ContentRecommendation {
    public static final int INTENT_TYPE_ACTIVITY = 1;

    private final String group;
    private final String title;
    private final String text;
    private final int badgeIcon;
    private final Bitmap contentImage;
    private final Intent intent;
    private final int requestCode;
    private final Bundle options;

    private ContentRecommendation(Builder b) {
        group = b.group; title = b.title; text = b.text; badgeIcon = b.badgeIcon; contentImage = b.contentImage;
        intent = b.intent; requestCode = b.requestCode; options = b.options;
    }

    public Notification getNotificationObject(Context context) {
        Notification.Builder builder = new Notification.Builder(context)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setContentTitle(title)
                .setContentText(text)
                .setGroup(group)
                .setLocalOnly(true)
                .setOngoing(true)
                .setSmallIcon(badgeIcon)
                .setLargeIcon(contentImage);
        if (intent != null) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            builder.setContentIntent(PendingIntent.getActivity(context, requestCode, intent, flags, options));
        }
        return new Notification.BigPictureStyle(builder).bigPicture(contentImage).build();
    }

    public static final class Builder {
        private String group;
        private String title;
        private String text;
        private int badgeIcon;
        private Bitmap contentImage;
        private Intent intent;
        private int requestCode;
        private Bundle options;

        public Builder setGroup(String group) { this.group = group; return this; }
        public Builder setTitle(String title) { this.title = title; return this; }
        public Builder setText(String text) { this.text = text; return this; }
        public Builder setBadgeIcon(int iconResourceId) { this.badgeIcon = iconResourceId; return this; }
        public Builder setContentImage(Bitmap image) { this.contentImage = image; return this; }

        /**
         * intentType is ignored here, and the pending intent is always an activity intent. The
         * library also builds broadcast and service intents for its other intent types.
         */
        public Builder setContentIntentData(int intentType, Intent intent, int requestCode, Bundle options) {
            this.intent = intent; this.requestCode = requestCode; this.options = options;
            return this;
        }

        public ContentRecommendation build() {
            if (title == null) throw new IllegalArgumentException("A title is required");
            return new ContentRecommendation(this);
        }
    }
}
