/*
 * Each factory only constructs one android.net.http option builder. Those classes exist from API
 * 34 on, so these factories may only be reached on such devices.
 */
package okio

import android.net.http.ConnectionMigrationOptions
import android.net.http.DnsOptions
import android.net.http.QuicOptions

/**
 * Keeps construction of android.net.http option builders in one place, so callers reference these
 * platform classes only through these static factories.
 */
object HttpEngineOptionBuilders {
    @JvmStatic
    fun connectionMigrationOptionsBuilder(): ConnectionMigrationOptions.Builder {
        return ConnectionMigrationOptions.Builder()
    }

    /**
     * Each call returns a new, unconfigured builder; nothing is shared between callers.
     */
    @JvmStatic
    fun dnsOptionsBuilder(): DnsOptions.Builder {
        return DnsOptions.Builder()
    }

    /**
     * StaleDnsOptions.Builder is nested in DnsOptions, and what it builds is set on a
     * DnsOptions.Builder.
     */
    @JvmStatic
    fun staleDnsOptionsBuilder(): DnsOptions.StaleDnsOptions.Builder {
        return DnsOptions.StaleDnsOptions.Builder()
    }

    @JvmStatic
    fun quicOptionsBuilder(): QuicOptions.Builder {
        return QuicOptions.Builder()
    }
}
