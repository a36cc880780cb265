package com.evrarel.ui.annotation

/** One pen stroke: its points (xs[i], ys[i]) in canvas px, its ARGB colour and width. */
data class PenStroke(
    val xs: List<Float>,
    val ys: List<Float>,
    val color: Long,
    val thickness: Float,
) {
    /** A copy that no later change of the point lists reaches. */
    fun snapshot(): PenStroke = copy(xs = xs.toList(), ys = ys.toList())
}
