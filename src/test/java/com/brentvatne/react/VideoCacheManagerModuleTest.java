/*
 * Exercises the React video cache module end to end under Robolectric. Before each test, start
 * clears the cache and download index singletons, serves the files map and a licence endpoint from
 * a loopback HTTP server, and builds the app's activity to get the React context and the module.
 * call, start and settle drive module methods through promises and turn each outcome into a string
 * such as "resolved null". The shadow MediaDrm turns licence exchanges into plain bytes, so a test
 * can compare what the licence endpoint received with the key set id the module stored.
 */
package com.brentvatne.react;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaDrm;
import android.net.Uri;
import android.util.Base64;
import androidx.media3.common.C;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.extractor.mp4.PsshAtomUtil;
import com.brentvatne.exoplayer.OfflineDrmLicenseManager;
import com.brentvatne.exoplayer.RNVDownloadCache;
import com.brentvatne.exoplayer.RNVDownloadIndex;
import com.evrobex.apps.MainActivity;
import com.evrobex.apps.MainApplication;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.standin.StandInReactContext;
import com.sun.net.httpserver.HttpServer;
import com.valsafen.android.internal.player.TestMedia;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoCacheManagerModuleTest.ShadowMediaDrm.class)
public class VideoCacheManagerModuleTest {
    /**
     * This PSSH goes into both the HLS session key and the DASH ContentProtection, and the shadow
     * passes init data through as the key request, so these exact bytes are what the licence
     * endpoint receives.
     */
    private static final byte[] PSSH = PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, "key-7".getBytes(StandardCharsets.UTF_8));
    /**
     * Response bodies by request path, filled by a test before the module fetches them; a path
     * with no entry is answered with 404.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * The server's handler thread appends while the test thread reads, hence a copy-on-write list.
     */
    private final List<String> licenceRequests = new CopyOnWriteArrayList<>();
    /**
     * Hand-off for /slow.wav: the handler counts down slowStarted after flushing the first 1000
     * bytes, then blocks on slowGoOn, giving a test a window while the download is running.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1), slowGoOn = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private StandInReactContext js;
    private VideoCacheManagerModule cache;

    /** The device's Widevine CDM, which can't run here: the licence request is the init data (or the key set id to release), and the key set id is the licence. */
    @Implements(MediaDrm.class)
    public static class ShadowMediaDrm {
        @Implementation protected byte[] openSessionNative(int level) { return new byte[] {1}; }

        @Implementation protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int type, HashMap<String, String> parameters) {
            MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
            ReflectionHelpers.setField(request, "mData", init != null ? init : scope);
            ReflectionHelpers.setField(request, "mDefaultUrl", "");
            return request;
        }

        @Implementation protected byte[] provideKeyResponse(byte[] scope, byte[] response) { return response; }
    }

    @Before
    public void start() throws IOException {
        // Each test is a fresh process: the cache and the index are not made yet.
        ReflectionHelpers.setStaticField(RNVDownloadCache.class, "cache", null);
        // stop releases the previous test's cache, so a kept instance would be a released one; the
        // index's three static fields are cleared for the same fresh start.
        for (String field : new String[] {"databaseProvider", "downloadIndex", "metadataPrefs"}) {
            ReflectionHelpers.setStaticField(RNVDownloadIndex.class, field, null);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            // Any posted body is answered with "licence for " plus that body; ISO-8859-1 maps each
            // byte to one char and back, so binary PSSH and key set ids survive as strings.
            if (path.equals("/licence")) {
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                licenceRequests.add(request);
                body = ("licence for " + request).getBytes(StandardCharsets.ISO_8859_1);
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            // The first 1000 bytes are flushed so the download is visibly under way, then the
            // handler waits up to 10 seconds for the test before sending the rest.
            if (path.equals("/slow.wav")) {
                exchange.getResponseBody().write(body, 0, 1000);
                exchange.getResponseBody().flush();
                slowStarted.countDown();
                await(slowGoOn);
                body = java.util.Arrays.copyOfRange(body, 1000, body.length);
            }
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        js = (StandInReactContext) ((MainApplication) activity.getApplication()).getReactHost().getCurrentReactContext();
        cache = js.getNativeModule(VideoCacheManagerModule.class);
    }

    @After
    public void stop() {
        server.stop(0);
        // A SimpleCache instance holds its folder for the process, so this test's instance must be
        // released before the next test builds one.
        SimpleCache simpleCache = RNVDownloadCache.INSTANCE.getCache();
        if (simpleCache != null) simpleCache.release();
    }

    /**
     * Returns after at most 10 seconds either way, so a missed signal fails a later assertion
     * instead of hanging; an interrupt is kept by re-setting the flag.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Calls a module method as JavaScript does, running the main looper until its promise settles. */
    private String call(Consumer<Promise> method) throws InterruptedException {
        return settle(start(method));
    }

    /**
     * Returns at once without waiting, so a test can act while the call still runs, as the cancel
     * test does.
     */
    private static List<String> start(Consumer<Promise> method) {
        List<String> settled = new CopyOnWriteArrayList<>();
        method.accept(new PromiseImpl(a -> settled.add("resolved " + a[0]), a -> settled.add("rejected " + a[0])));
        return settled;
    }

    private static String settle(List<String> settled) throws InterruptedException {
        // The module may settle from another thread or via posted tasks, so each round idles the
        // main looper and sleeps 10 ms, up to 2000 rounds, about 20 seconds.
        for (int i = 0; i < 2000 && settled.isEmpty(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs tasks posted with the settlement, such as the final progress event;
        // only the first settlement counts, and none gives "unsettled".
        shadowOf(getMainLooper()).idle();
        return settled.isEmpty() ? "unsettled" : settled.get(0);
    }

    private String cacheSource(JavaOnlyMap source) throws InterruptedException {
        return call(p -> cache.cacheSource(source, p));
    }

    private String lastEvent() {
        return js.jsCalls.get(js.jsCalls.size() - 1);
    }

    private static void assertEvent(String event, String... fields) {
        // A field must be a whole entry, after "{" or a space and before "," or "}": so "uri=X"
        // does not match inside "cachedUri=X", nor the DASH URL inside its "?copy" variant.
        assertTrue(event, event.startsWith("RCTDeviceEventEmitter.emit[VideoCacheProgress, {"));
        for (String field : fields) assertTrue(event, event.matches(".*[{ ]" + java.util.regex.Pattern.quote(field) + "[,}].*"));
    }

    private void serve(String path, String text) {
        files.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** An HLS stream (a master and a media playlist, the latter with a byte order mark) and a DASH stream, three segments each; with content protection the master playlist carries the Widevine PSSH too. */
    private void serveStreams(String contentProtection) {
        serve("/hls/master.m3u8", "#EXTM3U\n" + (contentProtection.isEmpty() ? "" : "#EXT-X-SESSION-KEY:METHOD=SAMPLE-AES-CTR,KEYFORMAT=\"urn:uuid:"
                + C.WIDEVINE_UUID + "\",URI=\"data:text/plain;base64," + Base64.encodeToString(PSSH, Base64.NO_WRAP) + "\"\n") + "#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\"\nmedia.m3u8\n");
        StringBuilder hls = new StringBuilder("\uFEFF#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n");
        StringBuilder dash = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            hls.append("#EXTINF:2.0,\ns").append(i).append(".ts\n");
            dash.append("<SegmentURL media=\"s").append(i).append(".m4s\"/>");
            serve("/hls/s" + i + ".ts", "hls segment " + i);
            serve("/dash/s" + i + ".m4s", "dash segment " + i);
        }
        serve("/hls/media.m3u8", hls + "#EXT-X-ENDLIST\n");
        serve("/dash/init.mp4", "dash init");
        // Three 2-second segments (duration 2, timescale 1) make the declared PT6S.
        serve("/dash/manifest.mpd", "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
                + " mediaPresentationDuration=\"PT6S\" minBufferTime=\"PT2S\"><Period><AdaptationSet mimeType=\"audio/mp4\""
                + " codecs=\"mp4a.40.2\">" + contentProtection + "<Representation id=\"a\" bandwidth=\"64000\" audioSamplingRate=\"8000\">"
                + "<SegmentList duration=\"2\" timescale=\"1\"><Initialization sourceURL=\"init.mp4\"/>" + dash
                + "</SegmentList></Representation></AdaptationSet></Period></MPD>");
    }

    @Test
    public void cachesAProgressiveFileAnHlsAndADashStreamReportsProgressAndRemovesThemWhole() throws Exception {
        files.put("/a.wav", TestMedia.INSTANCE.wav(1.0));
        serveStreams("");
        for (String uri : new String[] {base + "/a.wav", base + "/hls/master.m3u8", base + "/dash/manifest.mpd"}) {
            // Each source must resolve, then report itself cached, and its last event must show it
            // cached with no licence.
            assertEquals("resolved null", cacheSource(JavaOnlyMap.of("uri", uri)));
            assertEquals("resolved true", call(p -> cache.isSourceCached(uri, p)));
            assertEvent(lastEvent(), "uri=" + uri, "isCached=true", "hasPersistentLicense=false", "cachedUri=" + uri);
        }
        assertEvent(js.jsCalls.get(0), "uri=" + base + "/a.wav", "isCached=false", "cacheProgress=0.0");
        assertEvent(js.jsCalls.get(js.jsCalls.size() - 2), "uri=" + base + "/dash/manifest.mpd", "cacheProgress=1.0");
        // Playlists and segments are keyed by their own URLs, not by the master or manifest URL.
        assertTrue(RNVDownloadCache.INSTANCE.getCache().getKeys().containsAll(List.of(
                base + "/hls/media.m3u8", base + "/hls/s3.ts", base + "/dash/init.mp4", base + "/dash/s3.m4s")));
        // The WAV file is cached as served, and the playlist without its byte order mark.
        assertArrayEquals(files.get("/a.wav"), cached(base + "/a.wav"));
        assertTrue(new String(cached(base + "/hls/media.m3u8"), StandardCharsets.UTF_8).startsWith("#EXTM3U"));
        // Removing a stream removes its playlists and segments with it.
        for (String uri : new String[] {base + "/hls/master.m3u8", base + "/dash/manifest.mpd"}) call(p -> cache.removeCachedSource(uri, p));
        // Only the WAV key is left and the used space equals its length, so no byte of either
        // stream remains.
        assertEquals(Set.of(base + "/a.wav"), RNVDownloadCache.INSTANCE.getCache().getKeys());
        assertEquals(files.get("/a.wav").length, RNVDownloadCache.INSTANCE.getCache().getCacheSpace());
        // A stream whose URL has no extension is cached by the type it is given, and removed whole too.
        files.put("/hls/stream", files.get("/hls/master.m3u8"));
        String stream = base + "/hls/stream";
        assertEquals("resolved null", cacheSource(JavaOnlyMap.of("uri", stream, "type", "m3u8")));
        assertTrue(RNVDownloadCache.INSTANCE.getCache().getKeys().contains(base + "/hls/s3.ts"));
        assertEquals("resolved null", call(p -> cache.removeCachedSource(stream, p)));
        assertEquals(Set.of(base + "/a.wav"), RNVDownloadCache.INSTANCE.getCache().getKeys());
    }

    /**
     * Reads through the cache-only factory, so the bytes come from the cache and not from the
     * server; the source is closed even if reading fails.
     */
    private static byte[] cached(String uri) throws IOException {
        androidx.media3.datasource.DataSource source = RNVDownloadCache.INSTANCE.getCacheOnlyFactory().createDataSource();
        source.open(new DataSpec(Uri.parse(uri)));
        try {
            return DataSourceUtil.readToEnd(source);
        } finally {
            source.close();
        }
    }

    @Test
    public void aWidevineDashAndHlsSourceGetTheirOfflineLicencesFromTheLicenceServerAndKeepTheirKeySetIds() throws Exception {
        serveStreams(WIDEVINE);
        files.put("/hls/stream", files.get("/hls/master.m3u8"));
        String dash = base + "/dash/manifest.mpd", hls = base + "/hls/master.m3u8", stream = base + "/hls/stream";
        for (String uri : new String[] {dash, hls, stream}) {
            licenceRequests.clear();
            JavaOnlyMap source = widevine(uri);
            // A URL without an extension is the stream that its given type names.
            if (uri.equals(stream)) source.putString("type", "m3u8");
            assertEquals("resolved null", cacheSource(source));
            // Exactly one licence request per source, whose body is the PSSH itself.
            assertEquals(List.of(new String(PSSH, StandardCharsets.ISO_8859_1)), licenceRequests);
            // Stored per source URI, the key set id reads back as the licence endpoint's reply to
            // that very request.
            byte[] keySetId = new OfflineDrmLicenseManager(js).getStoredKeySetId(uri);
            assertEquals("licence for " + licenceRequests.get(0), new String(keySetId, StandardCharsets.ISO_8859_1));
            assertEvent(lastEvent(), "isCached=true", "hasPersistentLicense=true", "cachedUri=" + uri);
        }
        assertEquals("resolved [{uri=" + dash + ", hasPersistentLicense=true}, {uri=" + hls + ", hasPersistentLicense=true},"
                + " {uri=" + stream + ", hasPersistentLicense=true}]",
                call(p -> cache.listCachedSources(p)));
    }

    private static final String WIDEVINE = "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\">"
            + "<cenc:pssh xmlns:cenc=\"urn:mpeg:cenc:2013\">" + Base64.encodeToString(PSSH, Base64.NO_WRAP) + "</cenc:pssh></ContentProtection>";

    private JavaOnlyMap widevine(String uri) {
        return JavaOnlyMap.of("uri", uri, "drm", JavaOnlyMap.of("type", "widevine", "licenseServer", base + "/licence"));
    }

    @Test
    public void listsRemovesAndClearsCachedSourcesAndReleasesTheirLicences() throws Exception {
        files.put("/a.wav", TestMedia.INSTANCE.wav(1.0));
        serveStreams(WIDEVINE);
        // The "?copy" query makes a separate cache entry with the same content, so it gets its own
        // licence and key set id.
        String wav = base + "/a.wav", dash = base + "/dash/manifest.mpd", dashCopy = dash + "?copy";
        cacheSource(JavaOnlyMap.of("uri", wav));
        cacheSource(widevine(dash));
        cacheSource(widevine(dashCopy));
        assertEquals("resolved [{uri=" + wav + ", hasPersistentLicense=false}, {uri=" + dash + ", hasPersistentLicense=true},"
                + " {uri=" + dashCopy + ", hasPersistentLicense=true}]", call(p -> cache.listCachedSources(p)));
        OfflineDrmLicenseManager licences = new OfflineDrmLicenseManager(js);
        String dashKeySetId = new String(licences.getStoredKeySetId(dash), StandardCharsets.ISO_8859_1);
        String copyKeySetId = new String(licences.getStoredKeySetId(dashCopy), StandardCharsets.ISO_8859_1);

        // By now licenceRequests holds the acquisitions for dash and for the copy; removing dash
        // adds a third, a release whose body is dash's key set id.
        assertEquals("resolved null", call(p -> cache.removeCachedSource(dash, p)));
        assertEquals("resolved false", call(p -> cache.isSourceCached(dash, p)));
        assertEquals(dashKeySetId, licenceRequests.get(2)); // the release request
        assertEquals(null, licences.getStoredKeySetId(dash));
        assertFalse(RNVDownloadCache.INSTANCE.getCache().getKeys().contains(dash));

        // Only the copy's key set id is released here, the WAV having no licence; afterwards
        // nothing is listed or kept.
        assertEquals("resolved null", call(p -> cache.clearCache(p)));
        assertEquals(List.of(copyKeySetId), licenceRequests.subList(3, licenceRequests.size()));
        assertEquals("resolved []", call(p -> cache.listCachedSources(p)));
        assertEquals("resolved false", call(p -> cache.isSourceCached(wav, p)));
        assertTrue(RNVDownloadCache.INSTANCE.getCache().getKeys().isEmpty());
    }

    @Test
    public void rejectsASourceWithNoUriAFileThatIsNotThereAndACancelledDownload() throws Exception {
        assertTrue(cacheSource(JavaOnlyMap.of("type", "mpd")).contains("code=INVALID_SOURCE"));
        String missing = base + "/missing.wav";
        // The server's 404 makes the download fail with CACHE_ERROR, and nothing counts as cached.
        assertTrue(cacheSource(JavaOnlyMap.of("uri", missing)).contains("code=CACHE_ERROR"));
        assertEquals("resolved false", call(p -> cache.isSourceCached(missing, p)));

        files.put("/slow.wav", TestMedia.INSTANCE.wav(1.0));
        String slow = base + "/slow.wav";
        List<String> caching = start(p -> cache.cacheSource(JavaOnlyMap.of("uri", slow), p));
        await(slowStarted);
        assertEquals("resolved null", call(p -> cache.cancelCaching(slow, p)));
        // Lets the handler finish sending so it does not sit out the 10-second wait; the cancelled
        // promise must still reject with CACHE_CANCELLED.
        slowGoOn.countDown();
        assertTrue(settle(caching).contains("code=CACHE_CANCELLED"));
        assertEquals("resolved false", call(p -> cache.isSourceCached(slow, p)));
    }
}
