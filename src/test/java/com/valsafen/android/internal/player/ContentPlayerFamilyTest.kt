package com.valsafen.android.internal.player

import android.widget.FrameLayout
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.internal.network.ContextNetworkFactory
import com.valsafen.android.internal.network.NetworkManager
import com.valsafen.android.internal.player.invalid.InvalidContentPlayer
import com.valsafen.android.internal.view.RenderingTargetController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContentPlayerFamilyTest {
    @Test
    fun aSwappedInInvalidPlayerIsSeenThroughTheForwarder() {
        val context = RuntimeEnvironment.getApplication()
        val views = RenderingTargetController(
            context, NetworkManager(null, ContextNetworkFactory(context)), FrameLayout(context)
        )
        val forwarder = SwappableContentPlayer(DummyContentPlayer())
        assertFalse(forwarder.isInvalid)

        val error = ValsaFenException(ErrorCode.LICENSE_ERROR, "The license for this player is invalid.")
        forwarder.swapPlayer(InvalidContentPlayer(context, error, views))

        assertTrue(forwarder.isInvalid)
        assertEquals(error.message, forwarder.error)
    }
}
