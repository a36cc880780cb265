package com.valsafen.android.api.settings

import java.security.KeyStore

/**
 * The player's SSL settings.
 */
interface SslSettings {
    /**
     * Trusts the certificates of [keyStore] besides the system's, for every HTTPS request of the
     * player; the store is kept for the next start.
     */
    fun setCustomKeyStore(keyStore: KeyStore)
}
