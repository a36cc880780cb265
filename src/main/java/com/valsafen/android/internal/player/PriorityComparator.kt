package com.valsafen.android.internal.player

import java.util.Comparator

// orders factories by ascending priority value of their content player type
internal class PriorityComparator : Comparator<ContentPlayerFactory> {
    override fun compare(o1: ContentPlayerFactory, o2: ContentPlayerFactory): Int {
        // Equal priorities compare as 0, so DUMMY and INVALID, both Int.MAX_VALUE, are never
        // ordered against each other.
        return o1.contentPlayerType.priority.compareTo(o2.contentPlayerType.priority)
    }
}
