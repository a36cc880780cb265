/*
 * Robolectric tests that drive RecommendationsModule through its React promise methods and check
 * what it stores and posts: rails with logos, tiles with launch intents, watch-next entries, and,
 * below API 26, legacy recommendation notifications that are reposted after boot. Each test builds
 * a fresh MainActivity, takes the module from the app's React context, and registers
 * StandInTvProvider under TvContract.AUTHORITY so TvContract URIs resolve. Every result is read
 * through call.
 */
package com.alrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.tv.TvContract;
import android.os.Build;
import android.os.Looper;
import androidtv.standin.StandInTvProvider;
import com.evrobex.apps.MainActivity;
import com.evrobex.apps.MainApplication;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecommendationsModuleTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final RecommendationsModule module = ((MainApplication) activity.getApplication()).getReactHost()
            .getCurrentReactContext().getNativeModule(RecommendationsModule.class);
    private final ContentResolver resolver = activity.getContentResolver();

    { Robolectric.setupContentProvider(StandInTvProvider.class, TvContract.AUTHORITY); }

    /** What the promise was settled with: the value, the error's message, or "unsettled". */
    private static Object call(Consumer<Promise> method) {
        // The lambdas write into a one-slot array; it still holds "unsettled" if the promise is
        // not settled before accept returns. On rejection the regex keeps what follows the last
        // "message=" up to the closing brace, so text ending "message=No title provided}" yields
        // "No title provided"; text with no match is kept whole.
        Object[] out = {"unsettled"};
        // The error is a native map, which the stand-in host shows only through toString.
        method.accept(new PromiseImpl(a -> out[0] = a[0], e -> out[0] = e[0].toString().replaceAll(".*message=(.*)}", "$1")));
        return out[0];
    }

    private double addRail(JavaOnlyMap rail) {
        // Casting Object to double expects the new rail's id to resolve as a Double.
        return (double) call(p -> module.addRail(rail, p));
    }

    private String titles(ReadableArray rows) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) s.append(rows.getMap(i).getString("title")).append(' ');
        return s.toString().trim();
    }

    @Test
    public void railsAreStoredWithTheirLogoMadeBrowsableFoundUpdatedAndDeleted() throws Exception {
        // Robolectric's package manager knows an app's icon only when it is told it: the manifest's.
        shadowOf(activity.getPackageManager()).setApplicationIcon(activity.getPackageName(), activity.getDrawable(activity.getApplicationInfo().icon));
        // News names a drawable resource as its logo, while Films names none, yet both rails must
        // end up with a decodable logo.
        double news = addRail(JavaOnlyMap.of("display_name", "News",
                "app_icon_uri", "android.resource://com.evrobex.apps/" + R.drawable.default_movies));
        double films = addRail(JavaOnlyMap.of("display_name", "Films"));
        assertNotNull(BitmapFactory.decodeStream(resolver.openInputStream(TvContract.buildChannelLogoUri((long) news))));
        assertNotNull(BitmapFactory.decodeStream(resolver.openInputStream(TvContract.buildChannelLogoUri((long) films))));
        // No line logged under ChannelLogoUtils, so the logo work logged no problem.
        assertEquals(0, ShadowLog.getLogsForTag("ChannelLogoUtils").size());
        ReadableArray rails = (ReadableArray) call(module::getAllRails);
        // Of the two rails, News (added first) is expected to be browsable and Films not.
        assertEquals("News 1, Films 0", rails.getMap(0).getString("display_name") + " " + rails.getMap(0).getInt("browsable")
                + ", " + rails.getMap(1).getString("display_name") + " " + rails.getMap(1).getInt("browsable"));
        assertEquals(films, ((ReadableMap) call(p -> module.getRailByName("Films", p))).getInt("_id"), 0);
        // Renaming resolves with null; afterwards the old name no longer matches and the new one
        // does.
        assertNull(call(p -> module.updateRail(films, JavaOnlyMap.of("display_name", "Movies"), p)));
        assertEquals(false, call(p -> module.railWithNameExists("Films", p)));
        assertEquals(true, call(p -> module.railWithNameExists("Movies", p)));
        assertNull(call(p -> module.deleteRail(news, p)));
        assertEquals(1, ((ReadableArray) call(module::getAllRails)).size());
        module.deleteAllChannels();
        assertEquals(0, ((ReadableArray) call(module::getAllRails)).size());
    }

    @Test
    public void tilesAreStoredInTheirRailOpenMainActivityWithTheExtraAndAreUpdatedAndDeleted() throws Exception {
        // Tile i=1 goes to rail B and the other three to A, so A should list A1 A2 A3 in insertion
        // order.
        double a = addRail(JavaOnlyMap.of("display_name", "A")), b = addRail(JavaOnlyMap.of("display_name", "B"));
        double[] ids = new double[4];
        String[] titles = {"A1", "B1", "A2", "A3"};
        for (int i = 0; i < 4; i++) {
            JavaOnlyMap tile = JavaOnlyMap.of("channel_id", i == 1 ? b : a, "title", titles[i], "duration_millis", 60000,
                    "live", false, "paramsToActivity", "movie-" + titles[i]);
            ids[i] = (double) call(p -> module.addTileToRail(tile, p));
        }
        ReadableArray inA = (ReadableArray) call(p -> module.getProgramsInRail(a, p));
        assertEquals("A1 A2 A3", titles(inA));
        assertEquals(60000, inA.getMap(0).getInt("duration_millis"));
        // intent_uri holds an intent: URI, and parsing it recovers the component and the
        // paramsToActivity value stored as the "extra" string extra.
        Intent open = Intent.parseUri(inA.getMap(0).getString("intent_uri"), Intent.URI_INTENT_SCHEME);
        assertEquals(MainActivity.class.getName() + " movie-A1", open.getComponent().getClassName() + " " + open.getStringExtra("extra"));
        // ids[2] is A2 and ids[0] is A1, so after the update and the delete A holds "A2 seen A3".
        assertNull(call(p -> module.updateTile(ids[2], JavaOnlyMap.of("title", "A2 seen"), p)));
        assertNull(call(p -> module.deleteTile(ids[0], p)));
        assertEquals("A2 seen A3", titles((ReadableArray) call(p -> module.getProgramsInRail(a, p))));
        module.deleteAllPrograms();
        assertEquals(0, ((ReadableArray) call(p -> module.getProgramsInRail(b, p))).size());
        assertEquals("channel_id was not provided", call(p -> module.addTileToRail(JavaOnlyMap.of("title", "X"), p)));
    }

    @Test
    public void watchNextTilesAreStoredListedAndRemoved() throws Exception {
        // One carries only a title and a type, while Two adds launch params and an engagement time
        // passed as a double, as JS numbers are.
        double one = (double) call(p -> module.addWatchNextTile(JavaOnlyMap.of("title", "One", "watch_next_type", 0), p));
        call(p -> module.addWatchNextTile(JavaOnlyMap.of("title", "Two", "watch_next_type", 1, "paramsToActivity", "two",
                "last_engagement_time_utc_millis", 1700000000000d), p));
        assertEquals("One Two", titles((ReadableArray) call(module::getWatchNextTiles)));
        assertNull(call(p -> module.removeWatchNextTile(one, p)));
        ReadableArray left = (ReadableArray) call(module::getWatchNextTiles);
        assertEquals("Two", titles(left));
        assertEquals(1700000000000d, left.getMap(0).getDouble("last_engagement_time_utc_millis"), 0);
        assertEquals("two", Intent.parseUri(left.getMap(0).getString("intent_uri"), Intent.URI_INTENT_SCHEME).getStringExtra("extra"));
    }

    @Test
    public void belowApi26LegacyRecommendationsArePostedWithTheirImageListedRemovedAndRepostedAtBoot() throws Exception {
        // An 8x8 PNG is served from a local HttpServer on a port the system picks, and the handler
        // counts requests so the test can see how many images were fetched.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        AtomicInteger downloads = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/poster.png", x -> {
            downloads.incrementAndGet();
            x.sendResponseHeaders(200, png.size());
            x.getResponseBody().write(png.toByteArray());
            x.close();
        });
        server.start();
        String image = "http://127.0.0.1:" + server.getAddress().getPort() + "/poster.png";
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Sets SDK_INT to API 25 (N_MR1) so the module takes its pre-Oreo notification path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            // Recommendations get ids 1 and 2 in posting order. Comparing with the boxed Integer 1
            // means the id must resolve as an Integer, not a Double.
            assertEquals(1, call(p -> module.addLegacyRecommendation(JavaOnlyMap.of("title", "One", "description", "First",
                    "image", image, "paramsToActivity", "one"), p)));
            assertEquals(2, call(p -> module.addLegacyRecommendation(JavaOnlyMap.of("title", "Two", "image", image), p)));
            assertEquals("No title provided", call(p -> module.addLegacyRecommendation(JavaOnlyMap.of("image", image), p)));
            assertEquals("Not supported in this API version", call(module::getAllRails));
            // Three add calls but only two downloads: the rejected, titleless call fetched no
            // image.
            assertEquals(2, downloads.get());
            Notification first = shadowOf(notifications).getNotification(1);
            assertNotNull(first.getLargeIcon());
            // The notification's PendingIntent is expected to open MainActivity carrying
            // paramsToActivity as the extra.
            Intent open = shadowOf(first.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName() + " one", open.getComponent().getClassName() + " " + open.getStringExtra("extra"));
            assertEquals("One Two", titles((ReadableArray) call(module::getLegacyNotifications)));
            assertNull(call(p -> module.removeLegacyRecommendation(1, p)));
            assertEquals("Two", titles((ReadableArray) call(module::getLegacyNotifications)));
            assertEquals(1, notifications.getActiveNotifications().length);
            // Cancelling everything and then sending BOOT_COMPLETED checks that the module reposts
            // what it still has stored, which here is only Two.
            notifications.cancelAll();
            activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.getPackageName()));
            // Idling the main looper delivers the broadcast; the loop then polls up to 100 times,
            // 50 ms apart (about 5 s), until a notification is active.
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 100 && notifications.getActiveNotifications().length == 0; i++) Thread.sleep(50);
            // Only Two was still stored, so it is the one reposted, with its content intent again
            // opening MainActivity.
            Notification reposted = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("Two " + MainActivity.class.getName(), reposted.extras.getString(Notification.EXTRA_TITLE) + " "
                    + shadowOf(reposted.contentIntent).getSavedIntent().getComponent().getClassName());
            assertNull(call(p -> module.removeLegacyRecommendation(2, p)));
            assertEquals(0, notifications.getActiveNotifications().length);
        } finally {
            // Runs even when an assertion fails, so SDK_INT is set to 35 again and the server's
            // port is released.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
            server.stop(0);
        }
    }

    @Test
    public void theLaunchExtraAndTheCapabilitiesReachJavaScript() {
        // The activity's current intent carries the extra that getCurrentIntent is expected to
        // pass to JavaScript.
        activity.setIntent(new Intent().putExtra("extra", "movie-9"));
        assertEquals("movie-9", call(module::getCurrentIntent));
        assertEquals(true, call(module::supportsRails));
        assertEquals(false, call(module::isFireTV));
    }
}
