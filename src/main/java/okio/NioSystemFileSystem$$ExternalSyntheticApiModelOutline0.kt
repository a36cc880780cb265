package okio

import android.net.http.ConnectionMigrationOptions
import android.net.http.DnsOptions
import android.net.http.QuicOptions

/**
 * Keeps construction of android.net.http option builders in one place, so callers reference these
 * platform classes only through these static factories.
 */
object `NioSystemFileSystem$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(): ConnectionMigrationOptions.Builder {
        return ConnectionMigrationOptions.Builder()
    }

    /**
     * Each call returns a new, unconfigured builder; nothing is shared between callers.
     */
    @JvmStatic
    fun m_3(): DnsOptions.Builder {
        return DnsOptions.Builder()
    }

    @JvmStatic
    fun m_4(): DnsOptions.StaleDnsOptions.Builder {
        return DnsOptions.StaleDnsOptions.Builder()
    }

    @JvmStatic
    fun m_5(): QuicOptions.Builder {
        return QuicOptions.Builder()
    }
}
