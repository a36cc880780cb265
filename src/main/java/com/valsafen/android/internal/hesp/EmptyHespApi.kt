package com.valsafen.android.internal.hesp

import com.valsafen.android.api.hesp.HespApi
import org.json.JSONObject

/**
 * No-op HespApi: no manifest, never live, and listeners are ignored, so callers need no null
 * checks.
 */
internal class EmptyHespApi : HespApi {
    override fun getManifest(): JSONObject? = null
    override fun addEventListener(eventListener: HespApi.EventListener) {}
    override fun removeEventListener(eventListener: HespApi.EventListener) {}
    override fun isLive(): Boolean = false
    override fun goLive() {}
}
