/*
 * Keeps the content player factories in a copy-on-write list, sorted by ContentPlayerType
 * priority, and returns the first one whose canPlaySource accepts a source. Registering adds a
 * factory once and re-sorts the list, so lower priority values are tried first.
 */
package com.valsafen.android.internal.player

import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.util.ListUtils
import java.util.concurrent.CopyOnWriteArrayList

internal class ContentPlayerFactoryRegistry {

    private val factories: CopyOnWriteArrayList<ContentPlayerFactory> = CopyOnWriteArrayList()

    /**
     * Returns the first registered factory that can play [source], or null if there is none
     */
    internal fun getSupportedFactory(source: SourceDescription): ContentPlayerFactory? {
        // Iterating a CopyOnWriteArrayList walks a snapshot, so a register or unregister during
        // the loop cannot throw.
        for (factory in factories) {
            if (factory.canPlaySource(source)) {
                return factory
            }
        }
        return null
    }

    fun register(factory: ContentPlayerFactory) {
        // addIfAbsent uses equals, so registering the same factory twice keeps a single entry.
        factories.addIfAbsent(factory)
        ListUtils.sortWithSafe(factories, PriorityComparator())
    }

    fun unregister(factory: ContentPlayerFactory) {
        factories.remove(factory)
    }
}
