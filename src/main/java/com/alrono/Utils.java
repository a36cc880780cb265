/*
 * Converts between React Native bridge maps and the column-keyed ContentValues and Cursor rows
 * used for TV channel, program and watch-next records. Three static tables pair each column name
 * with a type tag. The map methods walk a table through safePut to copy only the keys the
 * JavaScript map supplies, add a launch intent URI for the app's MainActivity at API 26 and above,
 * and strip newer columns below 26. The same tables, plus a few fixed columns, build the query
 * projections, and mapQueryResults turns each cursor row back into a bridge map. Several methods
 * read RecommendationsModule.myContext, so a module must be constructed before they run.
 */
package com.alrono;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.Objects;

public class Utils {


    /**
     * Copies one key from map to values only if the map has it, converting by the type tag; an
     * absent key leaves values untouched.
     */
    public static void safePut(ContentValues values, String column, ReadableMap map, String type){
        if(map.hasKey(column)){
            switch(type){
                case "string":
                    values.put(column, map.getString(column));
                    break;
                case "int":
                    values.put(column, map.getInt(column));
                    break;
                // Stored as an integer, 1 for true and 0 for false, rather than as a Boolean.
                case "boolean":
                    values.put(column, map.getBoolean(column) ? 1 : 0);
                    break;
                case "double":
                    values.put(column, map.getDouble(column));
                    break;
                case "long":
                    //react native does not support long natively so in typescript this is defined as a double, so instead we read a double and typecast back to long
                    values.put(column, (long) map.getDouble(column));
                    break;
                default:
                    // Reached only when the key is present, so a misspelt tag goes unnoticed until
                    // a map actually carries that column.
                    throw new IllegalArgumentException("Unsupported type: " + type);

            }

        }
    }

    /**
     * Returns the value typed as clazz, or null when the key is missing, holds null, holds a
     * different bridge type than clazz needs, or clazz is not Integer, String, Long, Double or
     * Boolean; callers must treat null as absent.
     */
    public static <T> T safeGet(ReadableMap map, String key, Class<T> clazz){
        if(!map.hasKey(key) || map.isNull(key)){
            return null;
        }

        ReadableType type = map.getType(key);

        try{
            if(clazz == Integer.class && type == ReadableType.Number){
                return clazz.cast(map.getInt(key));
            }

            if(clazz == String.class && type == ReadableType.String){
                return clazz.cast(map.getString(key));
            }

            // Long is read through getDouble and truncated, since the bridge has no long:
            // 1700000000123.0 gives 1700000000123 and 12.9 gives 12.
            if(clazz == Long.class && type == ReadableType.Number){
                return clazz.cast((long) map.getDouble(key));
            }

            if(clazz == Double.class && type == ReadableType.Number){
                return clazz.cast(map.getDouble(key));
            }

            if(clazz == Boolean.class && type == ReadableType.Boolean){
                return clazz.cast(map.getBoolean(key));
            }

            return null;

        }catch(ClassCastException e){
            return null;
        }
    }

    /**
     * Program columns with their safePut type tags, 34 entries. getProgramProjection copies them
     * in this order, so adding an entry shifts the indices of intent_uri and _id.
     */
    public static final ColumnKeyType[] ProgramKeysWithValues = new ColumnKeyType[]{
            new ColumnKeyType("type", "int"),
            new ColumnKeyType("channel_id", "long"),
            new ColumnKeyType("title", "string"),
            new ColumnKeyType("short_description", "string"),
            new ColumnKeyType("long_description", "string"),
            new ColumnKeyType("offer_price", "string"),
            new ColumnKeyType("starting_price", "string"),
            new ColumnKeyType("duration_millis", "int"),
            new ColumnKeyType("end_time_utc_millis", "long"),
            new ColumnKeyType("start_time_utc_millis", "long"),
            new ColumnKeyType("availability", "int"),
            new ColumnKeyType("interaction_type", "int"),
            new ColumnKeyType("interaction_count", "long"),
            new ColumnKeyType("logo_content_description", "string"),
            new ColumnKeyType("genre", "string"),
            new ColumnKeyType("poster_art_aspect_ratio", "int"),
            new ColumnKeyType("poster_thumbnail_aspect_ratio", "int"),
            new ColumnKeyType("thumbnail_uri", "string"),
            new ColumnKeyType("poster_art_uri", "string"),
            new ColumnKeyType("content_rating", "string"),
            new ColumnKeyType("episode_display_number", "string"),
            new ColumnKeyType("episode_title", "string"),
            new ColumnKeyType("season_display_number", "string"),
            new ColumnKeyType("season_title", "string"),
            new ColumnKeyType("live", "boolean"),
            new ColumnKeyType("last_playback_position_millis", "int"),
            new ColumnKeyType("author", "string"),
            new ColumnKeyType("audio_language", "string"),
            new ColumnKeyType("preview_audio_uri", "string"),
            new ColumnKeyType("preview_video_uri", "string"),
            new ColumnKeyType("release_date", "string"),
            new ColumnKeyType("review_rating", "string"),
            new ColumnKeyType("review_rating_style", "int"),
            new ColumnKeyType("tv_series_item_type", "int"),

    };

    /**
     * Three channel columns; getChannelProjection appends browsable, app_link_intent_uri and _id
     * to give six names.
     */
    public static final ColumnKeyType[] ChannelKeysWithValues = new ColumnKeyType[]{
            new ColumnKeyType("display_name", "string"),
            new ColumnKeyType("app_link_icon_uri", "string"),
            new ColumnKeyType("description", "string"),
    };


    /**
     * Watch-next columns and their type tags, 39 entries, walked by mapWatchNextValues and copied
     * by getContinueWatchingProjection. It overlaps the program table and adds columns such as
     * watch_next_type and last_engagement_time_utc_millis.
     */
    public static final ColumnKeyType[] WatchNextKeyValues = new ColumnKeyType[]{
            new ColumnKeyType("type", "int"),
            new ColumnKeyType("watch_next_type", "int"),
            new ColumnKeyType("availability", "int"),
            new ColumnKeyType("author", "string"),
            new ColumnKeyType("audio_language", "string"),
            new ColumnKeyType("genre", "string"),
            new ColumnKeyType("canonical_genre", "string"),
            new ColumnKeyType("release_date", "string"),
            new ColumnKeyType("title", "string"),
            new ColumnKeyType("item_count", "int"),
            new ColumnKeyType("content_rating", "string"),
            new ColumnKeyType("interaction_count", "long"),
            new ColumnKeyType("interaction_type", "int"),
            new ColumnKeyType("review_rating", "string"),
            new ColumnKeyType("review_rating_style", "int"),
            new ColumnKeyType("offer_price", "string"),
            new ColumnKeyType("starting_price", "string"),
            new ColumnKeyType("short_description", "string"),
            new ColumnKeyType("logo_content_description", "string"),
            new ColumnKeyType("long_description", "string"),
            new ColumnKeyType("last_engagement_time_utc_millis", "long"),
            new ColumnKeyType("last_playback_position_millis", "int"),
            new ColumnKeyType("start_time_utc_millis", "long"),
            new ColumnKeyType("duration_millis", "int"),
            new ColumnKeyType("live", "boolean"),
            new ColumnKeyType("end_time_utc_millis", "long"),
            new ColumnKeyType("video_height", "int"),
            new ColumnKeyType("video_width", "int"),
            new ColumnKeyType("preview_audio_uri", "string"),
            new ColumnKeyType("preview_video_uri", "string"),
            new ColumnKeyType("logo_uri", "string"),
            new ColumnKeyType("poster_art_uri", "string"),
            new ColumnKeyType("thumbnail_uri", "string"),
            new ColumnKeyType("poster_art_aspect_ratio", "int"),
            new ColumnKeyType("poster_thumbnail_aspect_ratio", "int"),
            new ColumnKeyType("season_title", "string"),
            new ColumnKeyType("season_display_number", "string"),
            new ColumnKeyType("episode_display_number", "string"),
            new ColumnKeyType("episode_title", "string"),
    };

    /**
     * Fills values for a program tile. Each ProgramKeysWithValues column present in the map is
     * copied by type; at API 26 and above an intent URI launching the app's MainActivity is added;
     * below 26 the listed newer columns are removed. Entries already in values are overwritten or
     * left, never cleared.
     */
    public static void mapTileValues(ReadableMap data, ContentValues values){
        for(ColumnKeyType kt : ProgramKeysWithValues){
            if(!Objects.equals(kt.columnKey, "intent_uri")){
                safePut(values, kt.columnKey, data, kt.type);
            }
        }

        // Reads the shared module context directly, so this throws if no RecommendationsModule has
        // been constructed yet.
        String pkg = RecommendationsModule.myContext.getApplicationContext().getPackageName();

        if(pkg != null && RecommendationsModule.supportsRails()){
            Intent i = new Intent("android.intent.action.MAIN");
            // Both calls target pkg + ".MainActivity": for package com.example.tv the component
            // becomes com.example.tv/com.example.tv.MainActivity, so the app needs an activity
            // with exactly that class name.
            i.setClassName(RecommendationsModule.myContext, pkg + ".MainActivity");
            i.setComponent(new ComponentName(pkg, pkg + ".MainActivity"));
            // paramsToActivity is optional; when it is present as a string it travels as the
            // "extra" string extra, which RecommendationsModule reads back and emits as
            // onIntentChange.
            String paramsToActivity = safeGet(data, "paramsToActivity", String.class);
            if(paramsToActivity != null){
                i.putExtra("extra", paramsToActivity);
            }
            // Flag 1 is Intent.URI_INTENT_SCHEME, so the stored string is an intent: URI that
            // Intent.parseUri can rebuild.
            String uri = i.toUri(1);
            values.put("intent_uri", uri);

        }

        // Below API 26 these columns are dropped after copying, while columns not listed here,
        // such as title, channel_id and the descriptions, stay in values.
        if(Build.VERSION.SDK_INT < 26){
            values.remove("internal_provider_id");
            values.remove("preview_video_uri");
            values.remove("last_playback_position_millis");
            values.remove("duration_millis");
            values.remove("intent_uri");
            values.remove("transient");
            values.remove("type");
            values.remove("poster_art_aspect_ratio");
            values.remove("poster_thumbnail_aspect_ratio");
            values.remove("logo_uri");
            values.remove("availability");
            values.remove("starting_price");
            values.remove("offer_price");
            values.remove("release_date");
            values.remove("item_count");
            values.remove("live");
            values.remove("interaction_count");
            values.remove("author");
            values.remove("content_id");
            values.remove("logo_content_description");
            values.remove("genre");
            values.remove("start_time_utc_millis");
            values.remove("end_time_utc_millis");
            values.remove("preview_audio_uri");
            values.remove("tv_series_item_type");
        }
    }

    /**
     * Same steps as mapTileValues but over WatchNextKeyValues. At API 26 and above it also writes
     * package_name next to intent_uri.
     */
    public static void mapWatchNextValues(ReadableMap data, ContentValues values){
        for(ColumnKeyType kt : WatchNextKeyValues){
            if(!Objects.equals(kt.columnKey, "intent_uri")){
                safePut(values, kt.columnKey, data, kt.type);
            }
        }

        String pkg = RecommendationsModule.myContext.getApplicationContext().getPackageName();


        if(pkg != null && RecommendationsModule.supportsRails()){
            // package_name is written only for watch-next entries, never by mapTileValues.
            values.put("package_name", pkg);

            Intent i = new Intent("android.intent.action.MAIN");
            i.setClassName(RecommendationsModule.myContext, pkg + ".MainActivity");
            i.setComponent(new ComponentName(pkg, pkg + ".MainActivity"));
            String paramsToActivity = safeGet(data, "paramsToActivity", String.class);
            if(paramsToActivity != null){
                i.putExtra("extra", paramsToActivity);
            }
            String uri = i.toUri(1);
            values.put("intent_uri", uri);

        }



        if(Build.VERSION.SDK_INT < 26){
            values.remove("internal_provider_id");
            values.remove("preview_video_uri");
            values.remove("last_playback_position_millis");
            values.remove("duration_millis");
            values.remove("intent_uri");
            values.remove("transient");
            values.remove("type");
            values.remove("poster_art_aspect_ratio");
            values.remove("poster_thumbnail_aspect_ratio");
            values.remove("logo_uri");
            values.remove("availability");
            values.remove("starting_price");
            values.remove("offer_price");
            values.remove("release_date");
            values.remove("item_count");
            values.remove("live");
            values.remove("interaction_count");
            values.remove("author");
            values.remove("content_id");
            values.remove("logo_content_description");
            values.remove("genre");
            values.remove("start_time_utc_millis");
            values.remove("end_time_utc_millis");
            values.remove("preview_audio_uri");
            values.remove("tv_series_item_type");
        }
    }

    /**
     * Takes values first, unlike the other map methods. type is stored as the literal string
     * TYPE_PREVIEW, and display_name is copied only if the map has it; any other fields in data
     * are ignored.
     */
    public static void mapRailValues(ContentValues values, ReadableMap data){
        values.put("type", "TYPE_PREVIEW");

        safePut(values, "display_name", data, "string");
        // ContentValues.remove on a key that was never put does nothing, so these removals leave
        // type and display_name in place.
        if(Build.VERSION.SDK_INT < 26){
            values.remove("internal_provider_id");
            values.remove("transient");
            values.remove("configuration_display_order");
            values.remove("system_channel_key");
        }

        if(Build.VERSION.SDK_INT < 26){
            values.remove("system_approved");
        }

    }


    /**
     * Appends one WritableMap per row to results, reading only the projection's columns. A null or
     * empty cursor leaves results unchanged, and closing the cursor stays with the caller.
     */
    public static void mapQueryResults(Cursor cursor, WritableArray results, String[] projection){
        if(cursor != null && cursor.getCount() > 0){
            // moveToNext advances from the cursor's current position; a fresh cursor sits before
            // the first row, so every row is visited.
            while(cursor.moveToNext()){
                WritableMap map = Arguments.createMap();
                for(String key : projection){
                    int columnIndex = cursor.getColumnIndex(key);
                    // A projection name the cursor lacks gives -1 and is skipped, so that key is
                    // absent from the map rather than set to null.
                    if(columnIndex != -1){
                        int type = cursor.getType(columnIndex);
                        // FIELD_TYPE_NULL matches no case, so null columns are also left out and
                        // JavaScript sees a missing key, not null.
                        switch(type){
                            case Cursor.FIELD_TYPE_STRING:
                                map.putString(key, cursor.getString(columnIndex));
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                // Read as long (ids, time millis) and handed on as a double, since the
                                // bridge carries no long.
                                map.putDouble(key, cursor.getLong(columnIndex));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                map.putDouble(key, cursor.getDouble(columnIndex));
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                // Blob bytes are decoded into a string with the platform default
                                // charset.
                                map.putString(key, new String(cursor.getBlob(columnIndex)));
                                break;
                        }
                    }
                }
                results.pushMap(map);
            }
        }

    }


    /**
     * Program projection: the 34 ProgramKeysWithValues names in table order, then intent_uri at
     * index 34 and _id at 35, making 36 names.
     */
    public static String[] getProgramProjection(){
        String[] p = new String[Utils.ProgramKeysWithValues.length + 2];
        for(int i = 0; i < Utils.ProgramKeysWithValues.length; i++){
            p[i] = Utils.ProgramKeysWithValues[i].columnKey;
        }

        p[Utils.ProgramKeysWithValues.length] = "intent_uri";
        p[Utils.ProgramKeysWithValues.length + 1] = "_id";
        return p;
    }



    /**
     * Channel projection of six names: display_name, app_link_icon_uri and description, then
     * browsable, app_link_intent_uri and _id at indices 3 to 5.
     */
    public static String[] getChannelProjection(){
        String[] p = new String[Utils.ChannelKeysWithValues.length + 3];
        for(int i = 0; i < Utils.ChannelKeysWithValues.length; i++){
            p[i] = Utils.ChannelKeysWithValues[i].columnKey;
        }

        p[Utils.ChannelKeysWithValues.length] = "browsable";
        p[Utils.ChannelKeysWithValues.length + 1] = "app_link_intent_uri";
        p[Utils.ChannelKeysWithValues.length + 2] = "_id";

        return p;
    }

    /**
     * Watch-next projection: the 39 WatchNextKeyValues names, then intent_uri at index 39 and _id
     * at 40, making 41 names.
     */
    public static String[] getContinueWatchingProjection(){
        String[] p = new String[Utils.WatchNextKeyValues.length + 2];
        for(int i = 0; i < Utils.WatchNextKeyValues.length; i++){
            p[i] = Utils.WatchNextKeyValues[i].columnKey;
        }

        p[Utils.WatchNextKeyValues.length] = "intent_uri";
        p[Utils.WatchNextKeyValues.length + 1] = "_id";
        return p;
    }
}
