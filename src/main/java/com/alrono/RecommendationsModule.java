/*
 * Exposes TV home-screen recommendation operations to React Native JavaScript as promise-based
 * bridge methods. Each method checks the API level where relevant, then delegates to
 * NotificationApiImplementation for legacy recommendations or to ChannelApiImplementation for
 * rails, tiles and watch-next entries. Below API 26 only the legacy calls proceed and the
 * rail-only calls reject; at 26 and above the reverse holds, while a few tile and lookup calls run
 * at any level. Most calls catch delegate exceptions and turn them into promise rejections. The
 * static context set by the constructor is shared with Utils and with the intent event emitters,
 * so a module instance must exist before those run.
 */
package com.alrono;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

@ReactModule(name = RecommendationsModule.NAME)
public class RecommendationsModule extends ReactContextBaseJavaModule {
    /**
     * Used both in the ReactModule annotation and by getName, so the two registrations stay in
     * step by sharing this constant.
     */
    public static final String NAME = "Recommendations";
    /**
     * Static so that static helpers here and in Utils can reach the context; it is null until the
     * first module is constructed, and each later instance replaces it.
     */
    public static ReactApplicationContext myContext;

    public RecommendationsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        myContext = reactContext;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * True from API 26 upward; this one check splits the legacy recommendation path from the rail
     * path throughout the module and in Utils.
     */
    public static boolean supportsRails(){
        return (Build.VERSION.SDK_INT >= 26);
    }

    /**
     * Reads myContext with no null check, so a module must have been constructed first; returns
     * whether the package manager reports the named hardware feature.
     */
    public static boolean isFireTV(){
        return (myContext.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv"));
    }

    /**
     * Bridge overload of the static check, resolving the promise with its boolean; JavaScript sees
     * it under the same name.
     */
    @ReactMethod
    public void supportsRails(Promise p){
        p.resolve(supportsRails());
    }

    @ReactMethod
    public void isFireTV(Promise p){
        p.resolve(isFireTV());
    }



    /**
     * Legacy path only: rejects at API 26 or above, otherwise resolves with the int that
     * NotificationApiImplementation.addRecommendation returns.
     */
    @ReactMethod
    public void addLegacyRecommendation(ReadableMap legacyTile, Promise p){
        if(supportsRails()){
            p.reject(new Exception("Rails are supported on this android API level"));

        }else{
            try{
                int s = NotificationApiImplementation.addRecommendation(legacyTile);
                p.resolve(s);
            }catch(Exception e){
                p.reject(e);
            }
        }
    }

    /**
     * Same level guard as addLegacyRecommendation; resolves with null once deleteRecommendation
     * returns without throwing.
     */
    @ReactMethod
    void removeLegacyRecommendation(Integer id, Promise p){
        if(supportsRails()){
            p.reject(new Exception("Rails are supported on this android API level"));

        }else{
            try{
                NotificationApiImplementation.deleteRecommendation(id);
                p.resolve(null);
            }catch (Exception e){
                p.reject(e);
            }
        }
    }

    /**
     * Below API 26, resolves with whatever getAllRecommendations returns.
     */
    @ReactMethod
    void getLegacyNotifications(Promise p){
        if(supportsRails()){
            p.reject(new Exception("Rails are supported on this android API level"));

        }else{
            try{
              p.resolve(NotificationApiImplementation.getAllRecommendations());
            }catch (Exception e){
                p.reject(e);
            }
        }
    }

    /**
     * This method DOES NOT ADD THE TILE TO THE RAIL. IT SIMPLY CHANGES THE RAILS METADATA
     */
    @ReactMethod
    public void updateRail(double railId, ReadableMap map, Promise p){
        // The return stops the update from running after the rejection, so the promise is settled
        // only once.
        if(!supportsRails()){
            p.reject(new Exception("Rails are not supported on this android API level"));
            return;
        }
        try{
            // JavaScript numbers arrive as double; the cast truncates toward zero, so 42.0 becomes
            // 42 and 42.9 would also become 42.
            ChannelApiImplementation.updateRail((long) railId, map);
            p.resolve(null);
        }catch(Exception e){
            p.reject(e);
        }
    }

    @ReactMethod
    public void updateTile(double tileId, ReadableMap tile, Promise p){
        // This runs on any API level.
        try{
            // Same double-to-long truncation as updateRail, but with no level check.
            ChannelApiImplementation.updateTile((long) tileId, tile);
            p.resolve(null);
        }catch(Exception e){
            p.reject(e);
        }
    }

    @ReactMethod
    public void getAllRails(Promise p){
        try{
            WritableArray a = ChannelApiImplementation.getAllRails();
            p.resolve(a);
        }catch(Exception e){
            p.reject(e);
        }
    }

    @ReactMethod
    public void railWithNameExists(String name, Promise p){
        p.resolve(ChannelApiImplementation.railWithNameExists(name));
    }

    /**
     * The id is passed on as the raw double, unlike updateRail and updateTile, which cast to long
     * first.
     */
    @ReactMethod
    public void getProgramsInRail(double railId, Promise p){
        try{
            p.resolve(ChannelApiImplementation.getProgramsInRail(railId));
        }catch(Exception e){
            p.reject(e);
        }
    }

    @ReactMethod
    public void getRailByName(String name, Promise p){
        try{
            p.resolve(ChannelApiImplementation.getRailByName(name));
        }catch(Exception e){
            p.reject(e);
        }
    }

    /**
     * Takes no promise, so JavaScript gets no completion or error signal from this call or from
     * deleteAllPrograms.
     */
    @ReactMethod
    @Deprecated
    public void deleteAllChannels(){
        ChannelApiImplementation.deleteAllChannels();
    }

    @ReactMethod
    @Deprecated
    public void deleteAllPrograms(){
        ChannelApiImplementation.deleteAllPrograms();
    }

    /**
     * Rail-only; the id is passed on as the double it arrived as.
     */
    @ReactMethod
    public void deleteRail(double railId, Promise p){
        if(!supportsRails()){
            p.reject(new Exception("Rails are not supported on this android API level"));
        }else{
            try{
                ChannelApiImplementation.deleteRail(railId);
                p.resolve(null);
            }catch(Exception e){
                p.reject(e);
            }
        }
    }

    @ReactMethod
    public void deleteTile(double tileId, Promise p){
        try{
            ChannelApiImplementation.deleteTile(tileId);
            p.resolve(null);
        }catch(Exception e){
            p.reject(e);
        }
    }

    /**
     * Resolves with the new id as a double, since the bridge carries no long; later rail calls
     * take ids back as doubles.
     */
    @ReactMethod
    public void addRail(ReadableMap extras, Promise p){
        if(!supportsRails()){
            p.reject(new Exception("Rails are not supported on this android API level"));
        }else{
            try{
                double id = ChannelApiImplementation.addRail(extras);
                p.resolve(id);
            }catch(Exception e){
                p.reject(e);
            }

        }
    }


    @ReactMethod
    public void addTileToRail(ReadableMap data, Promise p){
        if(!supportsRails()){
            p.reject(new Exception("Rails are not supported on this android API level"));
        }else{
            try{
                double id = ChannelApiImplementation.addTileToRail(data);
                p.resolve(id);
            }catch(Exception e){
                p.reject(e);
            }

        }
    }

    /**
     * Rail-only; delegates to addToContinueWatching and resolves with its returned id as a double.
     */
    @ReactMethod
    public void addWatchNextTile(ReadableMap data, Promise p){
        if(!supportsRails()){
            p.reject(new Exception("Rails are not supported on this android API level"));
        }else{
            try{
                double id = ChannelApiImplementation.addToContinueWatching(data);
                p.resolve(id);
            }catch(Exception e){
                p.reject(e);
            }

        }
    }


    @ReactMethod
    public void getWatchNextTiles(Promise p){
        if(!supportsRails()){
            p.reject(new Exception("Rails are not supported on this android API level"));
        }else{
            try{
                WritableArray arr = ChannelApiImplementation.getContinueWatchingRails();
                p.resolve(arr);
            }catch(Exception e){
                p.reject(e);
            }

        }
    }


    @ReactMethod
    public void removeWatchNextTile(double tileId, Promise p){
        if(!supportsRails()){
            p.reject(new Exception("Rails are not supported on this android API level"));
        }else{
            try{
                ChannelApiImplementation.removeWatchNextTile(tileId);
                p.resolve(null);
            }catch(Exception e){
                p.reject(e);
            }

        }
    }




    /**
     * Resolves with the "extra" string on the current activity's intent, the same key Utils uses
     * when attaching paramsToActivity to tile intents. With no current activity it still resolves,
     * with the literal text "Activity was null", and a missing extra gives null.
     */
    @ReactMethod
    public void getCurrentIntent(Promise p){
        Activity a = myContext.getCurrentActivity();
        if(a == null){
            p.resolve("Activity was null");
        }else{
            Intent i = a.getIntent();
            p.resolve(i.getStringExtra("extra"));
        }


    }

    /**
     * Sends the intent's "extra" string to JavaScript as an onIntentChange event; does nothing
     * while myContext is still null.
     */
    public void handleIntentChange(Intent intent){
        if(myContext != null){
            myContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("onIntentChange", intent.getStringExtra("extra"));
        }

    }

    /**
     * Static twin of handleIntentChange, with the same event name and null guard, callable without
     * a module instance.
     */
    public static void handleNewIntent(Intent intent){
        if(myContext != null){
            myContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("onIntentChange", intent.getStringExtra("extra"));
        }

    }



}
