/*
 * Drives caching tasks end to end under Robolectric: tasks are made through the shared cache
 * against a LocalServer and started, and the test plays the system's part by handing
 * started-service intents to CacheService and advancing the main looper until a condition holds.
 * Listeners added in task() record each task's status changes, its progress event count and its
 * last error code by task id, and the assertions read those maps. Extra server routes serve a DASH
 * copy of the media, a download that stalls halfway until slowGate opens, and a DRM manifest whose
 * licence comes from a LicenseServer through a shadowed MediaDrm.
 */
package com.valsafen.android.internal.cache

import android.Manifest
import android.app.NotificationManager
import android.media.MediaDrm
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.util.Base64
import android.widget.FrameLayout
import androidx.core.app.NotificationCompat
import androidx.media3.common.C
import androidx.media3.extractor.mp4.PsshAtomUtil
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.cache.CachingTask
import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.event.cache.task.CachingTaskEventTypes
import com.valsafen.android.api.event.cache.tasklist.CachingTaskListEventTypes
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.KeySystemConfiguration
import com.valsafen.android.api.source.drm.LicenseType
import com.valsafen.android.internal.cache.media3.CacheProvider
import com.valsafen.android.internal.drm.DrmSessionManagerFactory
import com.valsafen.android.internal.drm.vendorRegistry
import com.valsafen.android.internal.env.Environment2
import com.valsafen.android.internal.network.ContextNetworkFactory
import com.valsafen.android.internal.network.LocalServer
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.ContentPlayerFactoryRegistry
import com.valsafen.android.internal.player.DelegatingPlayer
import com.valsafen.android.internal.player.TestMedia
import com.valsafen.android.internal.player.TestMedia.serveMedia
import com.valsafen.android.internal.player.media3.MediaPlayerImpl
import com.valsafen.android.internal.util.lifecycle.LifecycleManager
import com.valsafen.android.internal.view.RenderingTargetController
import java.time.Duration
import java.util.Date
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import drm.LicenseServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/** Caching tasks as an integrator drives them through ValsaFenGlobal's cache, with the caching service run as the system would. */
@RunWith(RobolectricTestRunner::class)
class CachingTaskTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * serveMedia registers the shared routes the tests fetch, such as /media/tone.wav and
     * /media/index.m3u8, before init adds the extra ones.
     */
    private val server = LocalServer().apply { serveMedia() }
    /**
     * Holds back the second half of every /slow/ response until counted down; tearDown opens it so
     * a blocked handler can finish before the server closes.
     */
    private val slowGate = CountDownLatch(1)
    private val cache = ValsaFenGlobal.getSharedInstance(context).cache
    /**
     * Null until the first intent arrives, and null again after runService destroys a service that
     * stopped itself; the pause test waits on that null.
     */
    private var service: ServiceController<CacheService>? = null
    /**
     * Incremented on every startCommand so each delivery gets a new start id, as the system gives.
     */
    private var startId = 0
    private val statuses = mutableMapOf<String, MutableList<CachingTaskStatus>>()
    private val progressEvents = mutableMapOf<String, Int>()
    /**
     * Keeps only the latest error code per task: a later error replaces an earlier one.
     */
    private val errors = mutableMapOf<String, ErrorCode>()

    init {
        // The DASH stream again under its own URLs, so that its task can't find the HLS task's segments cached.
        server.on("/dash/") { exchange ->
            val name = exchange.requestURI.path.substringAfterLast('/')
            // Any name other than the manifest and init segment must have the form
            // seg<number>.m4s; the number is parsed back to build that segment, so any other name
            // throws in the handler.
            val body = when {
                name == "manifest.mpd" -> TestMedia.dash(3, 1.0).toByteArray()
                name == "init.mp4" -> TestMedia.initSegment()
                else -> TestMedia.segment(name.removePrefix("seg").removeSuffix(".m4s").toInt(), 1.0)
            }
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        }
        server.on("/slow/") { exchange ->
            val body = TestMedia.wav(3.0)
            exchange.sendResponseHeaders(200, body.size.toLong())
            // Declares the full length but writes only half, then blocks, so the client sees a
            // partial and still open response and the task stays loading until slowGate opens.
            exchange.responseBody.write(body, 0, body.size / 2)
            exchange.responseBody.flush()
            // The wait is bounded at 20 seconds, so the handler finishes even if a test never
            // opens the gate.
            slowGate.await(20, TimeUnit.SECONDS)
            exchange.responseBody.write(body, body.size / 2, body.size - body.size / 2)
        }
        // The device is online (media3's download requirements) and the app holds the data-sync
        // foreground service permission its manifest asks for.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // A validated capability on the active network makes the device count as online for the
        // download requirements.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(context).grantPermissions(Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC)
    }

    @After
    fun tearDown() {
        // Releases any handler still blocked on the gate before close() runs.
        slowGate.countDown()
        server.close()
    }

    /**
     * Every task made here has its listeners before it starts, so no state change, progress or
     * error event is missed; the source type stays null unless the caller names one.
     */
    private fun task(path: String, parameters: CachingParameters = CachingParameters(), type: SourceType? = null): CachingTask =
        cache.createTask(SourceDescription(listOf(TypedSource(server.url(path).toString(), type = type))), parameters).also { task ->
            task.addEventListener(CachingTaskEventTypes.CACHING_TASK_STATE_CHANGE) { statuses.getOrPut(task.id) { mutableListOf() } += it.status }
            task.addEventListener(CachingTaskEventTypes.CACHING_TASK_PROGRESS) { progressEvents.merge(task.id, 1, Int::plus) }
            task.addEventListener(CachingTaskEventTypes.CACHING_TASK_ERROR) { errors[task.id] = it.error.errorCode }
        }

    /** The system's part: the service gets the intents the tasks send it; one that stopped itself is destroyed. */
    private fun runService() {
        // A service that stopped itself is torn down first, so the next intent creates a new one,
        // as the system would.
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
        while (true) {
            // Drains every queued startService intent and returns once none is left.
            val intent = shadowOf(context).nextStartedService ?: return
            // The first intent creates the service; later intents reuse it and only deliver
            // another start command.
            val controller = service ?: Robolectric.buildService(CacheService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    private fun runUntil(done: () -> Boolean) {
        // Up to 800 rounds: each runs the service, checks the condition, advances the main looper
        // by 100 ms of Robolectric time and sleeps 40 ms of real time so the download threads can
        // progress; on failure the message carries the statuses and errors seen.
        repeat(800) {
            runService()
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(40)
        }
        throw AssertionError("not reached; statuses: $statuses, errors: $errors")
    }

    private fun notificationTitles() = context.getSystemService(NotificationManager::class.java)!!.activeNotifications
        .map { it.notification.extras.getString(NotificationCompat.EXTRA_TITLE) }

    @Test
    fun progressiveHlsAndDashSourcesAreCachedAndA404FailsTheTask() {
        val added = mutableListOf<String>()
        cache.tasks.addEventListener(CachingTaskListEventTypes.ADD_TASK) { added += it.task.id }
        val tasks = listOf(task("/media/tone.wav"), task("/media/index.m3u8"), task("/dash/manifest.mpd"))
        val missing = task("/media/none.wav")
        (tasks + missing).forEach { it.start() }
        // Waits for both conditions: the three good tasks fully cached, and an error from the
        // missing file's task.
        runUntil { tasks.all { it.status == CachingTaskStatus.DONE && it.percentageCached == 1.0 } && errors[missing.id] != null }

        for (task in tasks) {
            // takeLast(2) allows earlier states; only the last two must be loading and then done.
            assertEquals(listOf(CachingTaskStatus.LOADING, CachingTaskStatus.DONE), statuses.getValue(task.id).takeLast(2))
            assertTrue(progressEvents.getValue(task.id) >= 1)
            assertEquals(1.0, task.percentageCached, 0.0)
            assertTrue(task.bytesCached > 0)
        }
        assertEquals(3.0, tasks[1].duration, 0.01)
        // For progressive media the cached byte count is exactly the size of the file.
        assertEquals(TestMedia.wav(3.0).size.toLong(), tasks[0].bytesCached)
        val keys = CacheProvider.getCache(context).keys
        // Cache keys are full request URLs; seg2 under both /media/ and /dash/ shows that each
        // stream fetched its segments under its own paths.
        assertTrue(listOf("/media/tone.wav", "/media/index.m3u8", "/media/seg2.m4s", "/dash/manifest.mpd", "/dash/seg2.m4s").all { server.url(it).toString() in keys })
        assertEquals(ErrorCode.CACHE_SOURCE_ERROR, errors[missing.id])
        assertTrue((tasks + missing).all { it in cache.tasks })
        // ADD_TASK fired once for each created task, in the order they were created.
        assertEquals((tasks + missing).map { it.id }, added)
    }

    @Test
    fun aTaskPausesResumesAndIsRemovedWithItsFilesWhileTheServiceShowsItsNotifications() {
        val task = task("/slow/tone.wav")
        task.start()
        // Loading here means the first half of /slow/ has arrived and the handler is blocked on
        // slowGate.
        runUntil { task.status == CachingTaskStatus.LOADING }
        // The caching service runs in the foreground with the summary and the task's progress.
        val foreground = shadowOf(service!!.get())
        assertEquals(555, foreground.lastForegroundNotificationId)
        // One active task gives the singular summary title.
        assertEquals("1 download in progress", foreground.lastForegroundNotification.extras.getString(NotificationCompat.EXTRA_TITLE))
        runUntil { "Downloading" in notificationTitles() }

        task.pause()
        // Pausing keeps the partial download, so less than all of it is cached.
        runUntil { task.status == CachingTaskStatus.IDLE }
        assertTrue(task.percentageCached < 1.0)
        assertTrue("Download paused" in notificationTitles())
        runUntil { service == null } // no task loads: the service stopped itself

        // Resumed before the paused request's rest arrives, so the task doesn't find its amount cached yet.
        task.start()
        runService()
        shadowOf(Looper.getMainLooper()).idle()
        // Only now is the stalled first request allowed to finish.
        slowGate.countDown()
        runUntil { task.status == CachingTaskStatus.DONE }
        assertTrue("Download finished" in notificationTitles())
        val key = server.url("/slow/tone.wav").toString()
        // getCachedBytes from position 0 with length -1 counts to the end of the entry, which must
        // equal the whole file.
        assertEquals(TestMedia.wav(3.0).size.toLong(), CacheProvider.getCache(context).getCachedBytes(key, 0, -1))

        val removed = mutableListOf<CachingTask>()
        cache.tasks.addEventListener(CachingTaskListEventTypes.REMOVE_TASK) { removed += it.task }
        task.remove()
        // The evicted status and the REMOVE_TASK event are awaited separately because the event
        // may arrive later.
        runUntil { task.status == CachingTaskStatus.EVICTED }
        runUntil { removed == listOf(task) }
        assertFalse(task in cache.tasks)
        // Removal deletes the task's cached data as well as its record.
        assertFalse(key in CacheProvider.getCache(context).keys)
    }

    @Test
    fun anExpiredTaskLosesItsFilesWhenTheCacheLoadsItAgain() {
        // The task expires 3 seconds after it is made; DONE is awaited before the sleep, so the
        // download must finish within that time.
        val task = task("/media/tone.wav", CachingParameters(expirationDate = Date(System.currentTimeMillis() + 3000)))
        task.start()
        runUntil { task.status == CachingTaskStatus.DONE }
        val key = server.url("/media/tone.wav").toString()
        assertTrue(key in CacheProvider.getCache(context).keys)
        // Real time, because the expiration date was taken from System.currentTimeMillis.
        Thread.sleep(3000)

        // The next run of the app: the cache comes back from the records of its tasks.
        val nextRun = ContextCache(Environment2.singleTon.context)
        val again = nextRun.getTask(task.id)!!
        assertEquals(task.source, again.source)
        // The test calls nothing here: loading the expired task is enough to drop its files, while
        // the task itself stays listed.
        runUntil { key !in CacheProvider.getCache(context).keys }
        assertTrue(again in nextRun.tasks)
    }

    @Test
    fun startingWithoutTheForegroundServicePermissionIsATaskError() {
        // Denied before start, so starting fails without any service intent being sent.
        shadowOf(context).denyPermissions(Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC)
        val task = task("/media/tone.wav")
        task.start()
        runUntil { errors[task.id] != null }
        // The missing permission is reported with the same code as a failed download.
        assertEquals(ErrorCode.CACHE_SOURCE_ERROR, errors[task.id])
        assertEquals(null, shadowOf(context).nextStartedService)
    }

    @Test
    fun aCachedTaskSourcePlaysFromTheCacheWithoutTheNetwork() {
        val task = task("/media/index.m3u8", type = SourceType.HLS)
        task.start()
        runUntil { task.status == CachingTaskStatus.DONE }

        ShadowChoreographer.setPaused(true)
        // The player is assembled directly, with media3 as its only content player factory.
        val network = NetworkManager(null, ContextNetworkFactory(context))
        val config = ValsaFenConfig.Builder().build()
        val player = DelegatingPlayer(
            context, RenderingTargetController(context, network, FrameLayout(context)), config, LifecycleManager(), network,
            ContentPlayerFactoryRegistry().apply { register(MediaPlayerImpl.MediaPlayerFactory) },
        )
        val events = mutableListOf<String>()
        player.addAllEventListener { events += it.type.toString() }
        // Counts the server's requests before playback, so any network use by the player would
        // show as a difference at the end.
        val requests = server.received.size
        player.setSource(task.source, config, null)
        player.play()
        runUntil { player.isEnded }
        assertEquals(3.0, player.duration, 0.05)
        assertFalse("error" in events)
        assertEquals(requests, server.received.size)
        player.destroy(null)
    }

    /** The device's Widevine CDM, which can't run here: a licence request is the init data (or, to release, the key set id), and the key set id is the licence. */
    @Implements(MediaDrm::class)
    class WidevineCdm {
        @Implementation
        protected fun openSessionNative(level: Int) = byteArrayOf(1)

        @Implementation
        protected fun getKeyRequest(scope: ByteArray, init: ByteArray?, mimeType: String?, keyType: Int, parameters: HashMap<String, String>?): MediaDrm.KeyRequest =
            ReflectionHelpers.callConstructor(MediaDrm.KeyRequest::class.java).also {
                ReflectionHelpers.setField(it, "mData", init ?: scope)
                ReflectionHelpers.setField(it, "mDefaultUrl", "")
            }

        @Implementation
        protected fun provideKeyResponse(scope: ByteArray, response: ByteArray) = response
    }

    @Test
    @Config(shadows = [WidevineCdm::class])
    fun aDrmTaskDownloadsItsPersistentLicenceAndRenewsIt() {
        val keyId = UUID.randomUUID()
        // PSSH box for the Widevine system id carrying the single random key id, encoded as base64
        // without line breaks for the manifest.
        val pssh = Base64.encodeToString(PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, arrayOf(keyId), null), Base64.NO_WRAP)
        server.on("/drm/") { exchange ->
            val name = exchange.requestURI.path.substringAfterLast('/')
            val body = if (name == "manifest.mpd") {
                // Puts a ContentProtection element before the representation and gives the
                // representation a codecs attribute.
                TestMedia.dash(3, 1.0).replace("<Representation id=\"pcm\"",
                    "<ContentProtection xmlns:cenc=\"urn:mpeg:cenc:2013\" schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"><cenc:pssh>$pssh</cenc:pssh></ContentProtection>" +
                        "<Representation codecs=\"mp4a.40.2\" id=\"pcm\"").toByteArray()
            } else if (name == "init.mp4") TestMedia.initSegment() else TestMedia.segment(name.removePrefix("seg").removeSuffix(".m4s").toInt(), 1.0)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        }
        val licenceServer = LicenseServer()
        try {
            // PERSISTENT asks for an offline licence, which the task fetches and stores with its
            // media.
            val drm = DRMConfiguration(widevine = KeySystemConfiguration(licenceServer.url("/wv"), licenseType = LicenseType.PERSISTENT))
            val source = TypedSource(server.url("/drm/manifest.mpd").toString(), drm = drm)
            val task = cache.createTask(SourceDescription(listOf(source)), CachingParameters())
            task.start()
            val store = DrmDataStore.getInstance()!!
            // Waits both for the download and for the task's DRM data to be stored.
            runUntil { task.status == CachingTaskStatus.DONE && store.hasDrmInfo(task.id) }

            // The task's DRM record lists exactly the key id from the PSSH.
            assertEquals(listOf(keyId), store.getTaskDrmData(task.id))
            // ISO-8859-1 maps each byte to one char, so the stored bytes read back as text
            // unchanged.
            val licence = String(store.getOfflineKeySetId(keyId)!!, Charsets.ISO_8859_1)
            assertTrue(licence.startsWith("licence:"))
            // One licence query so far: the download fetched the licence once.
            assertEquals(1, licenceServer.queries.size)
            // Playback finds the offline licence through the cache's tasks.
            val playback = DrmSessionManagerFactory(NetworkManager(null, ContextNetworkFactory(context)), cache, null, vendorRegistry(context))
            // Playback finds the same key set id from the source alone.
            assertEquals(licence, String(playback.getOfflineKeySetId(source)!!, Charsets.ISO_8859_1))

            // Renewal releases the stored licence, then fetches a new one.
            task.license().renew()
            // Renewal adds two queries, a release and a new request, for three in total.
            runUntil { licenceServer.queries.size == 3 }
            assertEquals(CachingTaskStatus.DONE, task.status)
        } finally {
            // In finally so that a failed assertion still closes the licence server.
            licenceServer.close()
        }
    }
}
