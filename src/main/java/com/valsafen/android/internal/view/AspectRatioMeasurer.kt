/*
 * Computes measure specs that keep content at its aspect ratio within the size a parent offers.
 * Both aspect-ratio views call it from onMeasure and pass the result to the platform measure.
 */
package com.valsafen.android.internal.view

import android.util.Pair
import android.view.View.MeasureSpec

import com.valsafen.android.api.player.AspectRatio

internal object AspectRatioMeasurer {

    /**
     * Measure the desired height/width with the provided AspectRatio taken into account
     *
     * @return - a Pair<Int, Int> (width, height) with all MeasureSpec calculated
     */
    fun getSizes(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
        contentHeight: Int,
        contentWidth: Int,
        aspectRatio: AspectRatio): Pair<Int, Int> {
        // With a zero content dimension or FILL, the specs pass through unchanged and the view
        // takes what the parent offers; this also keeps the divisions below away from zero.
        if (contentWidth != 0 && contentHeight != 0 && AspectRatio.FILL != aspectRatio) {
            var widthSpecSize = MeasureSpec.getSize(widthMeasureSpec)
            var heightSpecSize = MeasureSpec.getSize(heightMeasureSpec)
            // This is the height needed at the offered width: an offer of 1080x1920 with 1920x1080
            // content gives 1080*1080/1920 = 607, because integer division truncates.
            val widthHeightAdjustedToPreservedRatio = widthSpecSize * contentHeight / contentWidth
            // FIT shrinks one side so that the box fits inside the offer; in the example, 607 is
            // not above 1920, so the result is exactly 1080x607.
            if (AspectRatio.FIT == aspectRatio) {
                if (widthHeightAdjustedToPreservedRatio > heightSpecSize) {
                    widthSpecSize = heightSpecSize * contentWidth / contentHeight
                } else {
                    heightSpecSize = widthHeightAdjustedToPreservedRatio
                }
                return Pair.create(
                    MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY))
            } else {
                // Any other mode grows one side so that the box covers the offer; in the example,
                // the width becomes 1920*1920/1080 = 3413, which gives at-most specs of 3413x1920.
                if (widthHeightAdjustedToPreservedRatio > heightSpecSize) {
                    heightSpecSize = widthHeightAdjustedToPreservedRatio
                } else {
                    widthSpecSize = heightSpecSize * contentWidth / contentHeight
                }
                return Pair.create(
                    MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.AT_MOST))
            }
        }
        return Pair.create(widthMeasureSpec, heightMeasureSpec)
    }
}
