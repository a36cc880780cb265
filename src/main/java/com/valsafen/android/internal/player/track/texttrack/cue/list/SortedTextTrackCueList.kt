package com.valsafen.android.internal.player.track.texttrack.cue.list

import com.valsafen.android.api.player.track.texttrack.cue.TextTrackCueList
import com.valsafen.android.internal.player.track.texttrack.cue.BaseCue
import com.valsafen.android.internal.player.track.texttrack.cue.list.CueComparators.compareCueByStartAndEndTime
import com.valsafen.android.internal.util.binarySearchFloor
import java.util.Collections

/**
 * Keeps cues ordered by start time, then end time, so equal-timed cues sit next to each other and
 * lookups can binary search.
 */
internal class SortedTextTrackCueList : TextTrackCueList {

  @JvmField
  internal val textTrackCueList = arrayListOf<BaseCue>()
  /**
   * Built lazily on the first getCueById call and then kept in step by add, remove and clear; null
   * means no index yet.
   */
  private var cueById: MutableMap<String, BaseCue>? = null

  fun asList(): List<BaseCue> = Collections.unmodifiableList(textTrackCueList)

  override fun length(): Int = textTrackCueList.size

  override fun getItem(index: Int) = textTrackCueList[index]

  /**
   * Performs mutation of cue list that can change cue order.
   *
   * @param block Mutation code block. Return `true` to sort the list again afterwards.
   */
  internal inline fun mutate(block: (MutableList<BaseCue>) -> Boolean) {
    if (block(textTrackCueList)) {
      textTrackCueList.sortWith(compareCueByStartAndEndTime)
    }
  }

  override fun iterator() = Collections.unmodifiableList(textTrackCueList).iterator()

  /**
   * @return Insertion index of the added cue or -1 if an equal cue is already in the
   * list. A cue that only has the same start and end time as an existing cue is inserted,
   * and the existing cue is kept.
   */
  fun add(cue: BaseCue): Int {
    // If the new cue sorts strictly after the last one it can be appended without a search; an
    // equal-timed last cue still goes through findCueIndex so duplicates are caught.
    val index: Int = if (textTrackCueList.isEmpty() ||
      compareCueByStartAndEndTime.compare(textTrackCueList.last(), cue) < 0) {
      textTrackCueList.size // fast path: append to the end
    } else {
      val existingIndex = findCueIndex(cue)
      if (existingIndex >= 0) {
        // already in list
        return -1
      }
      // if negative: index inside list where the insert point would be
      // so -insertionIndex-1 inverts the transformation inside binarySearch()
      -existingIndex - 1
    }
    textTrackCueList.add(index, cue)
    cueById?.set(cue.id, cue)
    return index
  }

  fun clear() {
    textTrackCueList.clear()
    cueById?.clear()
  }

  /**
   * Removes the given cue, other cues with the same start and end time are kept.
   *
   * @return Removed cue index or -1 if not present in the list.
   */
  fun remove(cue: BaseCue): Int {
    val index = findCueIndex(cue)
    if (index < 0) return -1
    textTrackCueList.removeAt(index)
    cueById?.run {
      val idIndexed = this[cue.id]
      // Only drop the id entry if it maps to this cue; another cue with the same id may have
      // replaced it in the map.
      if (idIndexed == cue) remove(cue.id)
    }
    return index
  }

  fun findCueIndex(cue: BaseCue): Int {
    // With insertionBiasAfter set, the floor search is expected to land on the first cue with the
    // same start and end time, so the scan below covers every cue of equal timing.
    val start = textTrackCueList.binarySearchFloor(
      key = cue,
      comparator = compareCueByStartAndEndTime,
      insertionBiasAfter = true)
    if (start < 0) return start
    // scan forward over the cues with the same start and end time
    var index = start
    while (index < textTrackCueList.size) {
      val otherCue = textTrackCueList[index]
      if (compareCueByStartAndEndTime.compare(cue, otherCue) != 0) break
      // (cue == otherCue)
      if (cue == otherCue) {
        return index // the cue is present in the list
      }
      index++
    }
    // Encodes the slot after the equal-timed run like binarySearch does, e.g. an insertion point
    // of 3 becomes -4; add undoes this with -r - 1.
    return -(index + 1)
  }

  internal fun beforeBulkAdd(numberOfCues: Int) {
    textTrackCueList.ensureCapacity(textTrackCueList.size + numberOfCues)
  }

  fun getCueById(id: String): BaseCue? {
    // When several cues share an id, associateBy keeps the last one in list order.
    val mapped: MutableMap<String, BaseCue> = cueById ?: textTrackCueList.associateBy {
      cue -> cue.id
    }.toMutableMap().also { cueById = it }
    return mapped[id]
  }

}
