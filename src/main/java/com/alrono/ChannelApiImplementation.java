/*
 * Static helpers that read and write the Android TV provider through the context held in
 * RecommendationsModule.myContext. They cover preview channels (rails), the preview programs
 * (tiles) inside them, and the watch-next row. Each call goes straight to the ContentResolver,
 * with Utils turning React maps into ContentValues and cursors back into React arrays through a
 * shared projection. Ids cross the bridge as doubles and are cast to long before a row URI is
 * built, so 42.0 addresses row 42 and any fraction is truncated. myContext must be set before any
 * method except supportsRails runs, since all the others dereference it.
 */
package com.alrono;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.TvContractCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.Objects;

public class ChannelApiImplementation {
    public static void deleteRail(double id) {
        // Deletes the channel row addressed by its id URI; the returned row count is ignored, so
        // an id with no row fails silently.
        RecommendationsModule.myContext.getContentResolver().delete(TvContractCompat.buildChannelUri((long) id), null, null);
    }

    public static void deleteTile(double id) {
        // A tile is addressed by its preview-program id alone, so the caller does not need to know
        // which rail holds it.
        RecommendationsModule.myContext.getContentResolver().delete(TvContractCompat.buildPreviewProgramUri((long) id), null, null);
    }

    /**
     * Inserts a preview channel, gives it a logo and asks the system to show it, then returns the
     * new row id. The logo comes from the map's app_icon_uri when that is present, otherwise from
     * this package's application icon. A failure in the icon branch is only logged and does not
     * undo the inserted channel.
     */
    public static double addRail(ReadableMap getPreviewChannel) {
        ContentValues values = new ContentValues();

        // Set channel properties
        values.put(TvContractCompat.Channels.COLUMN_TYPE, TvContractCompat.Channels.TYPE_PREVIEW);
        // The preview type is put first, and the mapped rail fields are added to the same
        // ContentValues, so the insert sends both together.
        Utils.mapRailValues(values, getPreviewChannel);

        // Insert the channel
        ContentResolver contentResolver = RecommendationsModule.myContext.getContentResolver();
        Uri channelUri = contentResolver.insert(TvContractCompat.Channels.CONTENT_URI, values);
        // parseId reads the trailing number of the returned URI, so a URI ending in /7 gives 7;
        // that id is reused for the logo and the browsable request below.
        long channelId = ContentUris.parseId(channelUri);

        // Set the channel logo
        String imagePath = Utils.safeGet(getPreviewChannel, "app_icon_uri", String.class);
        if(imagePath != null) {
            Uri uriFromLocalFile = Uri.parse(imagePath);
            ChannelLogoUtils.storeChannelLogo(RecommendationsModule.myContext, channelId, uriFromLocalFile);
        }
        else {
            try {
                PackageManager pm = RecommendationsModule.myContext.getPackageManager();
                String packageName = RecommendationsModule.myContext.getPackageName();

                Drawable appIconDrawable = pm.getApplicationIcon(packageName);

                Bitmap appIconBitmap = null;
                // A BitmapDrawable already holds pixels, so its bitmap is used directly; if that
                // bitmap is null, appIconBitmap stays null and no logo is stored.
                if (appIconDrawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) appIconDrawable;
                    if (bitmapDrawable.getBitmap() != null) {
                        appIconBitmap = bitmapDrawable.getBitmap();
                    }
                } else {
                    // If it's not a BitmapDrawable (e.g., an adaptive icon), create a bitmap from the drawable
                    appIconBitmap = Bitmap.createBitmap(appIconDrawable.getIntrinsicWidth(), appIconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    // A drawable with no positive intrinsic width or height makes createBitmap
                    // above throw; the catch below logs it and the channel keeps no logo.
                    Canvas canvas = new Canvas(appIconBitmap);
                    // A drawable only paints inside its bounds, so they are set to the full
                    // bitmap; otherwise they stay whatever the drawable held before, possibly
                    // empty.
                    appIconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    appIconDrawable.draw(canvas);
                }

                if (appIconBitmap != null) {
                    ChannelLogoUtils.storeChannelLogo(RecommendationsModule.myContext, channelId, appIconBitmap);
                }
            } catch (Exception e) {
                Log.w("RECOMMENDATION_ICON", "Failed to resolve rail image", e);
            }
        }

        // Request visibility for the new channel
        TvContractCompat.requestChannelBrowsable(RecommendationsModule.myContext  , channelId);

        // The id is returned as a double because that is the number type the React Native bridge
        // carries.
        return (double)channelId;
    }

    /**
     * Inserts one preview program and returns its new row id. A map without channel_id throws
     * before anything is written.
     */
    public static double addTileToRail(ReadableMap getPreviewProgram) throws Exception {
        // Ensure channelId is provided
        if (!getPreviewProgram.hasKey("channel_id")) {
            throw new Exception("channel_id was not provided");
        }

        // Set program properties
        ContentValues values = new ContentValues();
        Utils.mapTileValues(getPreviewProgram, values);

        // Insert program
        ContentResolver contentResolver = RecommendationsModule.myContext.getContentResolver();
        Uri programUri = contentResolver.insert(TvContractCompat.PreviewPrograms.CONTENT_URI, values);

        // channel_id is read as a double and truncated, so 7.0 becomes channel 7; visibility is
        // requested on each insert without checking whether the rail is already shown.
        TvContractCompat.requestChannelBrowsable(RecommendationsModule.myContext  , (long) getPreviewProgram.getDouble("channel_id"));


        return (double) ContentUris.parseId(programUri);
    }

    /**
     * Updates the channel row, changing only the columns that mapRailValues puts into the values.
     * Unlike addRail, the preview type is not set here.
     */
    public static void updateRail(long channelId, ReadableMap getPreviewChannel) {
        ContentValues values = new ContentValues();
        Utils.mapRailValues(values, getPreviewChannel);
        RecommendationsModule.myContext.getContentResolver().update(TvContractCompat.buildChannelUri(channelId), values, null, null);
    }

    /**
     * Only the columns that mapTileValues puts are written; the program's other columns keep their
     * stored values.
     */
    public static void updateTile(long programId, ReadableMap getPreviewProgram) {
        ContentValues values = new ContentValues();
        Utils.mapTileValues(getPreviewProgram, values);
        RecommendationsModule.myContext.getContentResolver().update(TvContractCompat.buildPreviewProgramUri(programId), values, null, null);
    }
    /**
     * Queries only the id column of every preview program the resolver returns and deletes the
     * rows one at a time. A null cursor or an empty result deletes nothing.
     */
    public static void  deleteAllPrograms() {
        ContentResolver contentResolver = RecommendationsModule.myContext.getContentResolver();
        Cursor cursor = contentResolver.query(TvContractCompat.PreviewPrograms.CONTENT_URI, new String[]{TvContractCompat.PreviewPrograms._ID}, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Channels._ID and PreviewPrograms._ID are both the BaseColumns _id column, so
                // this lookup finds the id column on the program cursor.
                int index = cursor.getColumnIndex(TvContractCompat.Channels._ID);
                if(index >= 0) {
                    long id = cursor.getLong(index);
                    Uri channelUri = TvContractCompat.PreviewPrograms.CONTENT_URI;
                    // Appending the id to CONTENT_URI gives the single-row URI for that program,
                    // the same form buildPreviewProgramUri produces.
                    Uri deleteUri = Uri.withAppendedPath(channelUri, String.valueOf(id));
                    contentResolver.delete(deleteUri, null, null);
                }
            }
            cursor.close();
        }
    }

    /**
     * Same pattern as deleteAllPrograms, applied to the channel table: read the ids, then delete
     * each channel by its own URI.
     */
    public static void deleteAllChannels() {
        ContentResolver contentResolver = RecommendationsModule.myContext.getContentResolver();
        Cursor cursor = contentResolver.query(TvContractCompat.Channels.CONTENT_URI, new String[]{TvContractCompat.Channels._ID}, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int index = cursor.getColumnIndex(TvContractCompat.Channels._ID);
                if(index >= 0) {
                    long id = cursor.getLong(index);
                    Uri channelUri = TvContractCompat.Channels.CONTENT_URI;
                    Uri deleteUri = Uri.withAppendedPath(channelUri, String.valueOf(id));
                    contentResolver.delete(deleteUri, null, null);
                }
            }
            cursor.close();
        }
    }

    /**
     * Reads all channels with the shared channel projection, then scans the mapped rows in memory.
     * It returns the first row, in provider order, whose display_name equals name, or null when
     * none match.
     */
    public static ReadableMap getRailByName(String name) {
        Cursor cursor = null;
        String[] projection = Utils.getChannelProjection();
        WritableArray results = Arguments.createArray();

        try {
            cursor = RecommendationsModule.myContext.getContentResolver().query(TvContractCompat.Channels.CONTENT_URI, projection, null, null, null);
            Utils.mapQueryResults(cursor, results, projection);
            for(int i = 0; i < results.size(); i++) {
                ReadableMap channel = results.getMap(i);
                if(channel.hasKey("display_name")) {
                    if (Objects.equals(name, channel.getString("display_name"))) {
                        WritableMap returnable = Arguments.createMap();
                        // The matched row is copied into a new WritableMap, and that copy is what
                        // the caller receives.
                        returnable.merge(channel);
                        return returnable;
                    }
                }
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Railnum is truncated to long and bound as the selection argument, so 3.9 queries channel 3.
     * A rail with no programs yields an empty array.
     */
    public static WritableArray getProgramsInRail(double Railnum) {
        Cursor cursor = null;
        String[] projection = Utils.getProgramProjection();
        WritableArray results = Arguments.createArray();

        try {
            // Only the programs of this rail, in the provider's order.
            cursor = RecommendationsModule.myContext.getContentResolver().query(TvContractCompat.PreviewPrograms.CONTENT_URI, projection,
                    TvContractCompat.PreviewPrograms.COLUMN_CHANNEL_ID + " = ?", new String[]{String.valueOf((long) Railnum)}, null);
            Utils.mapQueryResults(cursor, results, projection);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return results;
    }
    /**
     * Unlike getRailByName, this fetches only display_name and reads the cursor directly,
     * returning true at the first equal name. Any exception in the query or the scan is caught and
     * answered with false, the same answer as no match.
     */
    public static boolean railWithNameExists(String name) {
        Cursor cursor = null;
        String[] projection = new String[]{ TvContractCompat.Channels.COLUMN_DISPLAY_NAME };

        try {
            cursor = RecommendationsModule.myContext.getContentResolver().query(TvContractCompat.Channels.CONTENT_URI, projection, null, null, null);
            while (cursor.moveToNext()) {
                int nameColumnIndex = cursor.getColumnIndex(TvContractCompat.Channels.COLUMN_DISPLAY_NAME);
                if(cursor.getString(nameColumnIndex).equals(name)) {
                    return true;
                }
            }
        } catch(Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }


        /**
         * Returns every watch-next row mapped with the continue-watching projection. It throws
         * instead below API 26 or when the query gives no cursor.
         */
        public static WritableArray getContinueWatchingRails() throws Exception {
            // Throws Exception, matching the declared signature, so callers catching Exception
            // handle it.
            if(!supportsRails()) { throw new Exception("Not supported in this API version"); }

            ContentResolver contentResolver = RecommendationsModule.myContext.getContentResolver();
            String[] projection = Utils.getContinueWatchingProjection();
            Cursor cursor = contentResolver.query(TvContractCompat.WatchNextPrograms.CONTENT_URI, projection, null, null, null);

            if (cursor == null) {
                throw new Exception("Failed to query channels.");
            }

            WritableArray channels = Arguments.createArray();
            Utils.mapQueryResults(cursor, channels, projection);

            cursor.close();
            return channels;
        }

    /**
     * Inserts one watch-next program built from the tile map and returns its row id as a double.
     * Unlike addTileToRail, there is no channel_id check and no browsable request.
     */
    public static double addToContinueWatching(ReadableMap tile) {
        ContentValues values = new ContentValues();

        // Set watch next program properties
        Utils.mapWatchNextValues(tile, values);

        // Insert the watch next program
        ContentResolver contentResolver = RecommendationsModule.myContext.getContentResolver();
        Uri programUri = contentResolver.insert(TvContractCompat.WatchNextPrograms.CONTENT_URI, values);

        return (double) ContentUris.parseId(programUri);
    }

    /**
     * The id is truncated to long and addresses a single watch-next row.
     */
    public static void removeWatchNextTile(double id) {
        RecommendationsModule.myContext.getContentResolver().delete(TvContractCompat.buildWatchNextProgramUri((long) id), null, null);
    }

    /**
     * getAllRails and getContinueWatchingRails check this before touching the provider; the other
     * methods here do not call it.
     */
    public static boolean supportsRails() {
        // Rails are only supported on Android API 26+
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Lists every channel row the resolver returns, mapped with the same channel projection that
     * getRailByName uses.
     */
    public static WritableArray getAllRails() throws Exception {
        if(!supportsRails()) { throw new Exception("Not supported in this API version"); }

        ContentResolver contentResolver = RecommendationsModule.myContext.getContentResolver();
        String[] projection = Utils.getChannelProjection();
        Cursor cursor = contentResolver.query(TvContractCompat.Channels.CONTENT_URI, projection, null, null, null);

        if (cursor == null) {
            throw new Exception("Failed to query channels.");
        }

        WritableArray channels = Arguments.createArray();
        Utils.mapQueryResults(cursor, channels, projection);

        cursor.close();
        return channels;
    }
}
