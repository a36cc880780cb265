/*
 * Builds immutable TextTrackStyleSnapshot values from a caption style, and lays one snapshot over
 * a fallback, field by field.
 */
package com.valsafen.android.internal.player.track.texttrack

/**
 * Copies every field as it is, but a null margins becomes a default TextTrackMargins(), because
 * the snapshot's margins cannot be null.
 */
internal fun CaptionStyleInfo.asSnapshot(): TextTrackStyleSnapshot = TextTrackStyleSnapshot(
    fontColor = fontColor,
    backgroundColor = backgroundColor,
    windowColor = windowColor,
    edgeColor = edgeColor,
    edgeType = edgeType,
    font = font,
    fontSize = fontSize,
    margins = margins ?: TextTrackMargins(),
)

/**
 * Each nullable field keeps the receiver's value and uses the fallback's only where the receiver's
 * is null. Margins always come from the receiver, so the fallback's margins are never used.
 */
internal fun TextTrackStyleSnapshot.combineWithFallback(fallbackStyle: TextTrackStyleSnapshot): TextTrackStyleSnapshot =
    TextTrackStyleSnapshot(
        fontColor = fontColor ?: fallbackStyle.fontColor,
        backgroundColor = backgroundColor ?: fallbackStyle.backgroundColor,
        windowColor = windowColor ?: fallbackStyle.windowColor,
        edgeColor = edgeColor ?: fallbackStyle.edgeColor,
        edgeType = edgeType ?: fallbackStyle.edgeType,
        font = font ?: fallbackStyle.font,
        fontSize = fontSize ?: fallbackStyle.fontSize,
        margins = margins,
    )
