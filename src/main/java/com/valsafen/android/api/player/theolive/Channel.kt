package com.valsafen.android.api.player.theolive

/**
 * A THEO Live channel as the discovery service describes it.
 */
interface Channel {
    /** The channel identifier. */
    val id: String

    /** The external identifier assigned to the channel, if any. */
    val externalId: String?

    /** The channel name. */
    val name: String

    /** The source of the channel's first endpoint, if any. */
    val url: String?
}
