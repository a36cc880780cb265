package com.evrarel.capture

import com.evrarel.protocol.generated.ReactTree
import com.evrarel.protocol.generated.Rect
import com.evrarel.protocol.generated.ReportTarget
import com.evrarel.protocol.generated.Root
import com.evrarel.protocol.generated.Tree
import com.evrarel.protocol.generated.UITree

/**
 * Pure algorithm. Walk a hit-test path down the GENERATED [Root] tree and find
 * the deepest node whose rect contains the given screen point. Path is indices
 * from root through the tree.
 */
object FindPathAt {

    /** A screen hit-test point in root coordinates. */
    data class Point(val x: Double, val y: Double)

    /**
     * Walk the hit-test path down the generated [tree] to the deepest node whose
     * rect contains [point]. Returns indices from root to that node, or null if
     * even the root misses the point.
     */
    fun findPath(tree: UITree, point: Point): IntArray? {
        return descend(tree.root, point, IntArray(0))
    }

    private fun descend(node: Root, point: Point, prefix: IntArray): IntArray? {
        // Pruning here means a child lying outside its parent's rect is never reached, even if the
        // child itself contains the point.
        if (!rectContains(node.rect, point)) return null

        // children ordered back-to-front, prefer LATER (topmost) siblings
        for (i in node.children.indices.reversed()) {
            val child = node.children[i]
            // Plus on IntArray allocates a new array, so sibling branches never share or mutate
            // one prefix.
            val childPath = prefix + i
            val hit = descend(child, point, childPath)
            if (hit != null) return hit
        }
        // No child contains the point, so this node is the deepest hit; for the root this yields
        // an empty path.
        return prefix
    }

    private fun rectContains(rect: Rect, point: Point): Boolean {
        // A zero-width or zero-height rect never contains a point, so empty container nodes cannot
        // capture a hit. Edges are half-open: a point on the right or bottom edge misses, e.g.
        // x=10, width=5 covers 10 up to but not including 15.
        if (rect.width == 0.0 || rect.height == 0.0) return false
        return point.x >= rect.x && point.x < rect.x + rect.width &&
            point.y >= rect.y && point.y < rect.y + rect.height
    }

    /**
     * Cross-tree join: walk the RN [tree] looking for a node tagged with the
     * given [nativeTag].
     *
     * Returns the indices from `tree.root` to the RN Root whose `identifiers
     * ["nativeTag"]` equals [nativeTag], or null if no such Root exists.
     */
    fun findPathByNativeTag(tree: ReactTree, nativeTag: String): IntArray? {
        return descendByTag(tree.root, nativeTag, IntArray(0))
    }

    fun findPathByNativeTag(tree: UITree, nativeTag: String): IntArray? {
        return descendByTag(tree.root, nativeTag, IntArray(0))
    }

    private fun descendByTag(node: Root, nativeTag: String, prefix: IntArray): IntArray? {
        // a Root whose nativeTag identifier matches is the join target
        if (node.identifiers["nativeTag"] == nativeTag) return prefix
        for (i in node.children.indices) {
            val childPath = prefix + i
            val hit = descendByTag(node.children[i], nativeTag, childPath)
            if (hit != null) return hit
        }
        return null
    }

    /**
     * Walk [path] down [tree] and return the Root at that index path, or null
     * if the indices walk off the tree.
     */
    fun nodeAtPath(tree: UITree, path: IntArray): Root? {
        var node: Root? = tree.root
        for (idx in path) {
            val cur = node ?: return null
            // Negative or too-large indices end the walk with null instead of throwing.
            if (idx < 0 || idx >= cur.children.size) return null
            node = cur.children[idx]
        }
        return node
    }

    /**
     * Build the [ReportTarget] path-to-node join entries for a captured tap at
     * [point].
     *
     * - Always emits a [Tree.UITree] entry whose `path` resolves, via
     *   [findPath], to the deepest generated [Root] under [point]. If [uiTree]
     *   has no hit (point off every node), returns an empty list.
     * - If a [reactTree] is supplied AND the UITree node or one of its
     *   ancestors carries a non-empty `identifiers["reactTag"]`, and a node with
     *   that `nativeTag` exists in [reactTree], additionally emits a
     *   [Tree.ReactTree] entry.
     */
    fun reportTargetFor(
        uiTree: UITree,
        reactTree: ReactTree?,
        point: Point,
    ): List<com.evrarel.protocol.generated.ReportTarget> {
        val path = findPath(uiTree, point) ?: return emptyList()
        // Indices are widened to Long for the generated ReportTarget path field.
        val uiPathLongs = path.map { it.toLong() }
        val uiPath = com.evrarel.protocol.generated.ReportTarget(
            path = uiPathLongs,
            tree = com.evrarel.protocol.generated.Tree.UITree,
        )
        if (reactTree == null) {
            return listOf(uiPath)
        }
        // RN hit-target: walk up to nearest tagged ancestor and join.
        val tag = nearestTaggedAncestorTag(uiTree, path)
            ?: return listOf(uiPath)
        // If the tag has no match in the RN tree, only the UITree entry is returned.
        val rnPath = findPathByNativeTag(reactTree, tag)
            ?: return listOf(uiPath)
        val rnPathLongs = rnPath.map { it.toLong() }
        return listOf(
            uiPath,
            com.evrarel.protocol.generated.ReportTarget(
                path = rnPathLongs,
                tree = com.evrarel.protocol.generated.Tree.ReactTree,
            ),
        )
    }

    /** Same join as above, with the RN side given as a [UITree]. */
    fun reportTargetFor(
        uiTree: UITree,
        reactTree: UITree?,
        point: Point,
    ): List<com.evrarel.protocol.generated.ReportTarget> {
        val path = findPath(uiTree, point) ?: return emptyList()
        val uiPathLongs = path.map { it.toLong() }
        val uiPath = com.evrarel.protocol.generated.ReportTarget(
            path = uiPathLongs,
            tree = com.evrarel.protocol.generated.Tree.UITree,
        )
        if (reactTree == null) {
            return listOf(uiPath)
        }
        // RN hit-target: walk up to nearest tagged ancestor and join.
        val tag = nearestTaggedAncestorTag(uiTree, path)
            ?: return listOf(uiPath)
        // Same fallback as the ReactTree overload: an unmatched tag leaves only the UITree entry.
        val rnPath = findPathByNativeTag(reactTree, tag)
            ?: return listOf(uiPath)
        val rnPathLongs = rnPath.map { it.toLong() }
        return listOf(
            uiPath,
            com.evrarel.protocol.generated.ReportTarget(
                path = rnPathLongs,
                tree = com.evrarel.protocol.generated.Tree.ReactTree,
            ),
        )
    }

    /**
     * Resolve the nearest tagged ancestor `reactTag` for the [uiPath]. Returns
     * null if no node on the path (including the root) carries a non-empty
     * `reactTag` identifier. Private: only the RN-join path needs it.
     */
    private fun nearestTaggedAncestorTag(tree: UITree, uiPath: IntArray): String? {
        var prefix = uiPath
        while (true) {
            val node = nodeAtPath(tree, prefix)
            if (node == null) return null
            // A missing key gives null; a non-String value would throw here.
            val tag = node.identifiers["reactTag"]
            if (!tag.isNullOrEmpty()) return tag
            // The empty prefix is the root, already checked above, so the walk stops after it.
            if (prefix.isEmpty()) return null
            // Drops the last index to move to the parent, e.g. [0, 2, 1] becomes [0, 2].
            prefix = prefix.copyOfRange(0, prefix.size - 1)
        }
    }
}
