/*
 * X509 trust manager that accepts a chain if the platform default trust store accepts it, and
 * otherwise tries one built from an optional local KeyStore. Both delegates come from the default
 * TrustManagerFactory algorithm and are created once, in the constructor.
 */
package com.valsafen.android.internal.network.http

import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class CompositeTrustManager @Throws(NoSuchAlgorithmException::class, KeyStoreException::class) constructor(
    localKeyStore: KeyStore? = null
) : X509TrustManager {

    /**
     * Passing a null store makes TrustManagerFactory use the system default trust store.
     */
    private val defaultTrustManager = createTrustManager(null)
    private val customTrustManager = localKeyStore?.let { createTrustManager(it) }

    @Throws(CertificateException::class)
    override fun checkClientTrusted(
        chain: Array<out X509Certificate>,
        authType: String
    ) {
        try {
            defaultTrustManager.checkClientTrusted(chain, authType)
        } catch (e: CertificateException) {
            // If the fallback also rejects the chain, its own CertificateException propagates;
            // with no local store, the original exception is rethrown.
            customTrustManager?.checkClientTrusted(chain, authType) ?: throw e
        }
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(
        chain: Array<out X509Certificate>,
        authType: String
    ) {
        try {
            defaultTrustManager.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            // Same fallback order as for client chains.
            customTrustManager?.checkServerTrusted(chain, authType) ?: throw e
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {

        return if (customTrustManager == null) {
            defaultTrustManager.acceptedIssuers
        } else {
            // Issuers from both stores are concatenated, and duplicates are kept.
            defaultTrustManager.acceptedIssuers + customTrustManager.acceptedIssuers
        }

    }

    companion object {
        @Throws(NoSuchAlgorithmException::class, KeyStoreException::class)
        private fun createTrustManager(store: KeyStore?): X509TrustManager {
            val algorithm = TrustManagerFactory.getDefaultAlgorithm()
            val factory = TrustManagerFactory.getInstance(algorithm)
            factory.init(store)

            // The first X509TrustManager the factory yields is used; if there is none, a
            // KeyStoreException is thrown.
            for (trustManager in factory.trustManagers) {
                if (trustManager is X509TrustManager) {
                    return trustManager
                }
            }

            throw KeyStoreException("Unable to create trustmanager")
        }
    }
}
