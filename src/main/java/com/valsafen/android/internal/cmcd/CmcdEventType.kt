/*
 * Lists the event types a CMCD report can carry, each mapped to the short code held in value. No
 * two constants share a code, so a code identifies one constant.
 */
package com.valsafen.android.internal.cmcd

internal enum class CmcdEventType(val value: String) {

    AD_BREAK_START("abs"),
    AD_BREAK_END("abe"),
    AD_END("ae"),
    AD_START("as"),
    BACKGROUNDED_MODE_CHANGE("b"),
    BITRATE_CHANGE("bc"),
    CONTENT_ID_CHANGE("c"),
    CUSTOM_EVENT("ce"),
    ERROR("e"),
    HOSTNAME_CHANGE("h"),
    MUTE("m"),
    PLAYER_COLLAPSE("pc"),
    PLAYER_EXPAND("pe"),
    
    PLAYBACK_RATE_CHANGE("pr"),
    PLAY_STATE_CHANGE("ps"),
    
    RESPONSE_RECEIVED("rr"),
    SKIP("sk"),
    TIME_INTERVAL("t"),
    UNMUTE("um");
}
