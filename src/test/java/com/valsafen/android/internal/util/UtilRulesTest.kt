package com.valsafen.android.internal.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UtilRulesTest {

    @Test
    fun binarySearchesFindTheRunOfEqualElements() {
        val list = listOf(1, 3, 3, 3, 7)
        assertEquals(1, list.binarySearchFloor(3, naturalOrder(), insertionBiasAfter = true))
        assertEquals(3, list.binarySearchFloor(3, naturalOrder(), insertionBiasAfter = false))
        // A missing key gives -(insertion point) - 1.
        assertEquals(-5, list.binarySearchFloor(5, naturalOrder(), insertionBiasAfter = true))
        // New equal elements go after the existing ones.
        assertEquals(4, list.binarySearchInsertIndex(3, naturalOrder()))
        assertEquals(0, emptyList<Int>().binarySearchInsertIndex(3, naturalOrder()))
    }

    @Test
    fun headerMapsIgnoreCaseOnlyWhenAsked() {
        val headers = mutableMapOf("Content-Length" to "3", "content-length" to "4", "Cookie" to "a=1")
        assertNull(headers.get("COOKIE", false))
        assertEquals("a=1", headers.get("COOKIE", true))
        headers.remove("CONTENT-LENGTH", true)
        assertEquals(setOf("Cookie"), headers.keys)
        assertEquals("abc-_", base64ToBase64Url("abc+/=="))
    }

    @Test
    fun theLicenceCodecDecodesNothingAndEncodesNothing() {
        assertNull(Codecs.http.decode("eyJrZXkiOiJ4In0="))
        val refused = runCatching { Codecs.local.encode("key") }.exceptionOrNull()
        assertEquals(UnsupportedOperationException::class.java, refused?.javaClass)
    }
}
