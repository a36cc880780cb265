// Plain stand-in for Android TV's system TV provider (authority android.media.tv), a system service
// that Robolectric lacks: channels, preview programs and watch-next programs in SQLite, channel
// logos as files, and (call "requestChannelBrowsable") the system's review of a browsable request,
// which approves a request while no channel is browsable. Registered by the app's start and the tests.
package androidtv.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;

public class StandInTvProvider extends ContentProvider {
    private static final String[] TABLES = {"channels", "preview_programs", "watch_next_programs"};
    private static final int LOGO = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String[] paths = {"channel", "preview_program", "watch_next_program"};
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI(TvContract.AUTHORITY, paths[i], 2 * i);
            MATCHER.addURI(TvContract.AUTHORITY, paths[i] + "/#", 2 * i + 1);
        }
        MATCHER.addURI(TvContract.AUTHORITY, "channel/#/logo", LOGO);
    }
    private static final String PROGRAM_COLUMNS = "package_name, type, title, short_description, long_description,"
            + " offer_price, starting_price, duration_millis, end_time_utc_millis, start_time_utc_millis, availability,"
            + " interaction_type, interaction_count, logo_content_description, genre, canonical_genre, poster_art_aspect_ratio,"
            + " poster_thumbnail_aspect_ratio, thumbnail_uri, poster_art_uri, logo_uri, content_rating, episode_display_number,"
            + " episode_title, season_display_number, season_title, live, last_playback_position_millis, author, audio_language,"
            + " preview_audio_uri, preview_video_uri, release_date, review_rating, review_rating_style, tv_series_item_type,"
            + " item_count, video_width, video_height, intent_uri";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "tv.db", null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name, type, display_name,"
                        + " description, app_link_icon_uri, app_link_intent_uri, browsable INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE preview_programs (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " channel_id INTEGER NOT NULL REFERENCES channels(_id) ON DELETE CASCADE, " + PROGRAM_COLUMNS + ")");
                db.execSQL("CREATE TABLE watch_next_programs (_id INTEGER PRIMARY KEY AUTOINCREMENT, watch_next_type,"
                        + " last_engagement_time_utc_millis, " + PROGRAM_COLUMNS + ")");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        };
        return true;
    }

    private static int match(Uri uri) {
        int m = MATCHER.match(uri);
        if (m < 0 || m == LOGO) throw new IllegalArgumentException("Unknown URI " + uri);
        return m;
    }

    private static String where(Uri uri, String selection) {
        return match(uri) % 2 == 0 ? selection : DatabaseUtils.concatenateWhere(selection, "_id = ?");
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        return match(uri) % 2 == 0 ? selectionArgs
                : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
    }

    private File logo(String channelId) {
        return new File(getContext().getFilesDir(), "channel_logo_" + channelId + ".png");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(TABLES[match(uri) / 2], projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The values are stored exactly as given. The system TV provider instead fills
        // package_name with the calling app's package itself.
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insertOrThrow(TABLES[match(uri) / 2], null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLES[match(uri) / 2], values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (match(uri) < 2) {
            try (Cursor c = query(uri, new String[]{"_id"}, selection, selectionArgs, null)) {
                while (c.moveToNext()) logo(c.getString(0)).delete();
            }
        }
        return helper.getWritableDatabase().delete(TABLES[match(uri) / 2], where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != LOGO) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(logo(uri.getPathSegments().get(1)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String channelId, Bundle extras) {
        if ("requestChannelBrowsable".equals(method)
                && DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "channels", "browsable = 1") == 0) {
            ContentValues browsable = new ContentValues();
            browsable.put("browsable", 1);
            helper.getWritableDatabase().update("channels", browsable, "_id = ?", new String[]{channelId});
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every URI. The system TV provider answers with the MIME types
        // of channels and programs.
        return null;
    }
}
