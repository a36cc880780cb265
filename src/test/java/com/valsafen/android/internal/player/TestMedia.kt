/*
 * Builds test media bytes in memory: a 440 Hz sine tone as 16-bit little-endian mono PCM at RATE
 * frames per second. The tone is wrapped as a WAV file, and as an fMP4 init segment plus one media
 * fragment per segment, with HLS and DASH text that points at them. serveMedia serves all of it
 * under one LocalServer prefix. The private DataOutputStream helpers write MP4 boxes, which build
 * their body first and then prefix its size and type. They also write the little-endian fields of
 * the WAV header.
 */
package com.valsafen.android.internal.player

import com.valsafen.android.internal.network.LocalServer
import com.valsafen.android.internal.network.reply
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import kotlin.math.sin

/**
 * Media made by the run: mono 16-bit PCM, which plays with no codec, as a WAV file and as
 * fragmented MP4 segments ('sowt' samples) under an HLS playlist and a DASH manifest.
 */
object TestMedia {
    const val RATE = 8000

    /**
     * Frames = seconds × RATE, truncated, with 2 bytes per frame and the low byte first. from
     * shifts the sample index so that consecutive segments continue the wave without a jump.
     * Example: 1.0 s gives 8000 frames and 16000 bytes.
     */
    fun pcm(seconds: Double, from: Int = 0): ByteArray {
        val frames = (seconds * RATE).toInt()
        val out = ByteArray(frames * 2)
        for (i in 0 until frames) {
            val v = (8000 * sin(2 * Math.PI * 440 * (from + i) / RATE)).toInt()
            out[2 * i] = v.toByte()
            out[2 * i + 1] = (v shr 8).toByte()
        }
        return out
    }

    /**
     * The RIFF size is the file length minus the 8-byte RIFF header: "WAVE" (4) + fmt chunk (24) +
     * data header (8) = 36, plus the data. The fmt chunk says PCM format 1, one channel, RATE,
     * byte rate RATE × 2, block align 2 and 16 bits.
     */
    fun wav(seconds: Double): ByteArray {
        val data = pcm(seconds)
        return bytes {
            ascii("RIFF"); le32(36 + data.size); ascii("WAVE")
            ascii("fmt "); le32(16); le16(1); le16(1); le32(RATE); le32(RATE * 2); le16(2); le16(16)
            ascii("data"); le32(data.size); write(data)
        }
    }

    /**
     * One audio track with id 1 and empty sample tables, because all samples come in fragments.
     * The mvex/trex box marks the file as fragmented. The media timescale is RATE, so sample times
     * count frames.
     */
    fun initSegment(): ByteArray = bytes {
        box("ftyp") { ascii("iso6"); writeInt(0); ascii("iso6"); ascii("mp41") }
        box("moov") {
            full("mvhd") { writeInt(0); writeInt(0); writeInt(1000); writeInt(0); writeInt(0x10000); writeShort(0x100); write(ByteArray(10)); matrix(); write(ByteArray(24)); writeInt(2) }
            box("trak") {
                full("tkhd", flags = 7) { writeInt(0); writeInt(0); writeInt(1); writeInt(0); writeInt(0); write(ByteArray(8)); writeShort(0); writeShort(0); writeShort(0x100); writeShort(0); matrix(); writeInt(0); writeInt(0) }
                box("mdia") {
                    full("mdhd") { writeInt(0); writeInt(0); writeInt(RATE); writeInt(0); writeShort(0x55c4); writeShort(0) }
                    full("hdlr") { writeInt(0); ascii("soun"); write(ByteArray(12)); writeByte(0) }
                    box("minf") {
                        full("smhd") { writeInt(0) }
                        box("dinf") { full("dref") { writeInt(1); full("url ", flags = 1) {} } }
                        box("stbl") {
                            full("stsd") {
                                writeInt(1)
                                box("sowt") { write(ByteArray(6)); writeShort(1); writeShort(0); writeShort(0); writeInt(0); writeShort(1); writeShort(16); writeShort(0); writeShort(0); writeInt(RATE shl 16) }
                            }
                            full("stts") { writeInt(0) }
                            full("stsc") { writeInt(0) }
                            full("stsz") { writeInt(0); writeInt(0) }
                            full("stco") { writeInt(0) }
                        }
                    }
                }
            }
            // The trex box gives track 1 the default sample description index 1.
            box("mvex") { full("trex") { writeInt(1); writeInt(1); writeInt(0); writeInt(0); writeInt(0) } }
        }
    }

    /** Segment [index] of [seconds] each, in chunks of 800 frames (0.1 s). */
    fun segment(index: Int, seconds: Double): ByteArray {
        // The first frame is index × seconds × RATE, so with 1 s segments, segment 2 starts at
        // frame 16000.
        val data = pcm(seconds, from = (index * seconds * RATE).toInt())
        // Chunks of 1600 bytes hold 800 frames each, so 16000 bytes make 10 chunks. Bytes beyond
        // whole chunks are not written to mdat.
        val chunks = data.size / 1600
        // moof is built twice: once with offset 0 only to measure its size, and once with the real
        // offset. Its size is the same both times because the offset field has a fixed width.
        fun moof(offset: Int) = bytes {
            box("moof") {
                full("mfhd") { writeInt(index + 1) }
                box("traf") {
                    // Flag 0x020000 (default-base-is-moof) makes the trun data offset count from
                    // the start of this moof.
                    full("tfhd", flags = 0x020000) { writeInt(1) }
                    // Version 1 writes the base decode time as 64 bits in frames: segment 1 of 1 s
                    // gives 8000.
                    full("tfdt", version = 1) { writeLong((index * seconds * RATE).toLong()) }
                    // Flags 0x301 mean the data offset, a duration per sample and a size per
                    // sample are present. Each chunk lasts 800 ticks and holds 1600 bytes.
                    full("trun", flags = 0x301) { writeInt(chunks); writeInt(offset); repeat(chunks) { writeInt(800); writeInt(1600) } }
                }
            }
        }
        val moofSize = moof(0).size
        // The offset is the moof size plus the 8-byte mdat header, which points at the first
        // sample byte.
        return bytes { write(moof(moofSize + 8)); box("mdat") { write(data, 0, chunks * 1600) } }
    }

    /**
     * A VOD playlist with ENDLIST. Its relative URIs resolve against the playlist's own folder,
     * and the target duration is the whole-second part of seconds.
     */
    fun hls(segments: Int, seconds: Double) = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:${seconds.toInt()}\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MAP:URI=\"init.mp4\"\n")
        repeat(segments) { append("#EXTINF:$seconds,\nseg$it.m4s\n") }
        append("#EXT-X-ENDLIST\n")
    }

    /**
     * The presentation duration is segments × seconds, e.g. PT3.0S. The template numbers segments
     * from 0 to match seg0.m4s onwards, with the duration given in whole seconds at timescale 1.
     * The bandwidth is RATE × 16 bits.
     */
    fun dash(segments: Int, seconds: Double) = """<?xml version="1.0"?>
<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT${segments * seconds}S" minBufferTime="PT1S" profiles="urn:mpeg:dash:profile:isoff-live:2011">
 <Period>
  <AdaptationSet mimeType="audio/mp4" contentType="audio" lang="en">
   <Representation id="pcm" bandwidth="${RATE * 16}" audioSamplingRate="$RATE">
    <SegmentTemplate initialization="init.mp4" media="seg${'$'}Number${'$'}.m4s" startNumber="0" duration="${seconds.toInt()}" timescale="1"/>
   </Representation>
  </AdaptationSet>
 </Period>
</MPD>
"""

    /** Serves a WAV, an HLS and a DASH stream of [segments] segments of [seconds] under [folder]. */
    fun LocalServer.serveMedia(segments: Int = 3, seconds: Double = 1.0, folder: String = "/media/") {
        // Requests are routed by the last path segment. A seg name that is not a number, or whose
        // index is at least segments, gives null and then a 404; for example, seg3.m4s with 3
        // segments.
        on(folder) { exchange ->
            val name = exchange.requestURI.path.substringAfterLast('/')
            val body: ByteArray? = when {
                name == "tone.wav" -> wav(segments * seconds)
                name == "index.m3u8" -> hls(segments, seconds).toByteArray()
                name == "manifest.mpd" -> dash(segments, seconds).toByteArray()
                name == "init.mp4" -> initSegment()
                name.startsWith("seg") -> name.removePrefix("seg").removeSuffix(".m4s").toIntOrNull()
                    ?.takeIf { it < segments }?.let { segment(it, seconds) }
                else -> null
            }
            if (body == null) {
                exchange.reply(404, "")
            } else {
                // Writes the bytes directly with their exact length instead of going through
                // reply, which takes a String.
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
        }
    }

    private fun bytes(block: DataOutputStream.() -> Unit): ByteArray =
        ByteArrayOutputStream().also { DataOutputStream(it).block() }.toByteArray()

    private fun DataOutputStream.ascii(s: String) = write(s.toByteArray(Charsets.US_ASCII))
    /**
     * Low byte first. DataOutputStream's own writeShort and writeInt write big-endian, which is
     * what the MP4 boxes use.
     */
    private fun DataOutputStream.le16(v: Int) { write(v and 0xff); write(v shr 8 and 0xff) }
    private fun DataOutputStream.le32(v: Int) { le16(v and 0xffff); le16(v ushr 16) }
    private fun DataOutputStream.matrix() = intArrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000).forEach { writeInt(it) }

    /**
     * The box size counts its own 8-byte header along with the content.
     */
    private fun DataOutputStream.box(type: String, body: DataOutputStream.() -> Unit) {
        val content = bytes(body)
        writeInt(content.size + 8); ascii(type); write(content)
    }

    /**
     * A full box starts its body with the version in the top byte, followed by 24 bits of flags.
     */
    private fun DataOutputStream.full(type: String, version: Int = 0, flags: Int = 0, body: DataOutputStream.() -> Unit) =
        box(type) { writeInt(version shl 24 or flags); body() }
}
