/*
 * Parses a cache target and checks a source cacher against it. A trailing % gives a fraction
 * compared with percentageCached, so "25%" becomes 0.25. Any other text is read as seconds and
 * compared with secondsCached.
 */
package com.valsafen.android.internal.cache

internal sealed interface CacheAmount {
    fun isComplete(sourceCacher: SourceCacher): Boolean

    companion object {
        fun parse(amount: String): CacheAmount {
            return if (amount.endsWith('%')) {
                Percentage(amount.removeSuffix("%").toDouble() / 100.0)
            } else {
                Duration(amount.toDouble())
            }
        }
    }

    data class Percentage(val percentage: Double) : CacheAmount {
        override fun isComplete(sourceCacher: SourceCacher): Boolean {
            return sourceCacher.percentageCached >= percentage
        }
    }

    data class Duration(val seconds: Double) : CacheAmount {
        override fun isComplete(sourceCacher: SourceCacher): Boolean {
            return sourceCacher.secondsCached >= seconds
        }
    }

}
