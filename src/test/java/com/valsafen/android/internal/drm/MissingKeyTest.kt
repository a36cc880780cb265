/*
 * Tests how DrmStallTracker and KeyStatusTracker decide whether a decryption failure is a missing
 * key to wait for or an error for the player. Also tests the getKeyIds extension, which reads key
 * ids from a format's DRM init data. The key tracker records the statuses the DRM reports for a
 * session. The stall tracker follows the session of the current input format and checks a format's
 * key ids against those statuses. Sessions are built by hand, each identified by the single byte
 * of its crypto config.
 */
package com.valsafen.android.internal.drm

import androidx.media3.common.C
import androidx.media3.common.DrmInitData
import androidx.media3.common.DrmInitData.SchemeData
import androidx.media3.common.Format
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.DummyExoMediaDrm
import androidx.media3.exoplayer.drm.ExoMediaDrm.KeyStatus
import androidx.media3.exoplayer.drm.FrameworkCryptoConfig
import androidx.media3.extractor.mp4.PsshAtomUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MissingKeyTest {
    /**
     * Random ids make sure no two keys match by chance.
     */
    private val usable = UUID.randomUUID()
    private val expired = UUID.randomUUID()
    private val unknown = UUID.randomUUID()

    /**
     * Passing key ids yields a version 1 PSSH box, which lists the ids in its header.
     */
    private fun format(vararg keyIds: UUID) = Format.Builder()
        .setDrmInitData(DrmInitData(SchemeData(C.WIDEVINE_UUID, "video/mp4", PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, arrayOf(*keyIds), null))))
        .build()

    /**
     * The crypto config carries the given byte as the session id, which ties reported key statuses
     * to this session.
     */
    private fun session(id: Byte) = object : DrmSession {
        override fun getState() = DrmSession.STATE_OPENED_WITH_KEYS
        override fun getError() = null
        override fun getSchemeUuid() = C.WIDEVINE_UUID
        override fun getCryptoConfig() = FrameworkCryptoConfig(C.WIDEVINE_UUID, byteArrayOf(id))
        override fun queryKeyStatus() = null
        override fun getOfflineLicenseKeySetId() = null
        override fun requiresSecureDecoder(mimeType: String) = false
        override fun acquire(eventDispatcher: DrmSessionEventListener.EventDispatcher?) {}
        override fun release(eventDispatcher: DrmSessionEventListener.EventDispatcher?) {}
    }

    @Test
    fun aMissingKeyStallsTenSecondsAndMarksItsKeysUnusable() {
        val keys = KeyStatusTracker()
        val stall = DrmStallTracker(C.TRACK_TYPE_VIDEO, keys)
        stall.onInputFormatChanged(session(1))
        // Statuses arrive for session id 1, the current session: usable gets status 0 and expired
        // gets status 2.
        keys.onKeyStatusChange(DummyExoMediaDrm(), byteArrayOf(1), listOf(KeyStatus(0, KeyId(usable).toBytes()), KeyStatus(2, KeyId(expired).toBytes())), true)
        // Only the key reported with status 2 counts as missing; a key with no reported status
        // does not.
        assertEquals(listOf(false, true, false), listOf(usable, expired, unknown).map { stall.isFormatWithMissingKey(format(it)) })

        val error = ExoPlaybackException.createForUnexpected(RuntimeException("no key"))
        // Positions are in microseconds. A failure at 5,000,000 stalls until 15,000,000, ten
        // seconds later, and marks the unknown key as missing.
        stall.maybeStartStallingForMissingKey(format(unknown), 5_000_000, error)
        // The stall holds at 14,999,999 and ends exactly at 15,000,000.
        assertEquals(listOf(true, true, false), listOf(stall.isFormatWithMissingKey(format(unknown)), stall.isStalling(14_999_999), stall.isStalling(15_000_000)))
        // A second failure while stalling, or one of a format without key ids, goes on to the player.
        assertSame(error, assertThrows(ExoPlaybackException::class.java) { stall.maybeStartStallingForMissingKey(format(unknown), 6_000_000, error) })
        // A new session clears both the stall and the keys marked as missing.
        stall.onInputFormatChanged(session(2))
        assertFalse(stall.isStalling(6_000_000))
        assertFalse(stall.isFormatWithMissingKey(format(unknown)))
        // A format with no DRM init data has no key ids, so its failure is rethrown unchanged.
        assertSame(error, assertThrows(ExoPlaybackException::class.java) { stall.maybeStartStallingForMissingKey(Format.Builder().build(), 6_000_000, error) })
    }

    /**
     * Needed for toHexString on the byte array.
     */
    @OptIn(ExperimentalStdlibApi::class)
    @Test
    fun keyIdsComeFromTheSchemeAndCommonBoxesOnceEach() {
        val playReadyOnly = UUID.randomUUID()
        // Widevine data: field 2 holds key ids, raw or as 32 hex characters; field 4 is skipped.
        val widevineData = byteArrayOf(0x12, 16) + KeyId(usable).toBytes() + byteArrayOf(0x12, 32) +
            KeyId(expired).toBytes().toHexString().toByteArray() + byteArrayOf(0x22, 1, 'x'.code.toByte())
        val initData = DrmInitData(
            SchemeData(C.WIDEVINE_UUID, "video/mp4", PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, widevineData)),
            SchemeData(C.COMMON_PSSH_UUID, "video/mp4", PsshAtomUtil.buildPsshAtom(C.COMMON_PSSH_UUID, arrayOf(usable, unknown), null)),
            SchemeData(C.PLAYREADY_UUID, "video/mp4", PsshAtomUtil.buildPsshAtom(C.PLAYREADY_UUID, arrayOf(playReadyOnly), null)),
        )
        // Both the Widevine data and the common box list usable, yet it is counted once, and the
        // PlayReady box is ignored, so three ids remain.
        val keyIds = initData.getKeyIds(C.WIDEVINE_UUID)
        assertEquals(3, keyIds.size)
        assertEquals(setOf(usable, expired, unknown), keyIds.map { it.uuid }.toSet())
    }
}
