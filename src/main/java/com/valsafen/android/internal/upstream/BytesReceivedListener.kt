/*
 * Two callbacks: one for the bytes read for a DataSpec, flagged as from the network or not, and
 * one asking whether such bytes are wanted at all.
 */
package com.valsafen.android.internal.upstream

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec

/**
 * A transfer listener that also wants the raw bytes a data source reads, when it says it supports
 * them.
 */
interface BytesReceivedListener {
    fun onBytesReceived(source: DataSource, dataSpec: DataSpec, bytes: ByteArray, isNetwork: Boolean)

    fun supportsBytesReceived(): Boolean
}
