/*
 * Forwards a custom key store to the SslContextProvider obtained from getSharedInstance with this
 * context; the provider is fetched once, when this object is created.
 */
package com.valsafen.android.internal.settings

import android.content.Context
import com.valsafen.android.api.settings.SslSettings
import com.valsafen.android.internal.network.http.SslContextProvider
import java.security.KeyStore

/**
 * Creates the process's [SslContextProvider] with the context, which also reloads a key store kept
 * from an earlier start.
 */
internal class SslSettingsImpl(context: Context) : SslSettings {

    private val provider = SslContextProvider.getSharedInstance(context)

    override fun setCustomKeyStore(keyStore: KeyStore) {
        provider.setCustomKeyStore(keyStore)
    }
}
