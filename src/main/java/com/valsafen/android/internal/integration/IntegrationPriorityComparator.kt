/*
 * Orders integrations ascending by their type's priority; equal priorities compare as 0.
 */
package com.valsafen.android.internal.integration

import com.valsafen.android.api.Integration

internal class IntegrationPriorityComparator : Comparator<Integration> {
    override fun compare(o1: Integration, o2: Integration): Int {
        return compareValues(o1.type.priority, o2.type.priority)
    }
}
