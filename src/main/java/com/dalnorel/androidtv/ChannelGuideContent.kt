/*
 * Wraps ChannelGuideOverlay for PlayerActivity. Both callbacks remove the activity's guide overlay
 * and null its reference. A selection then switches channel using the parallel ids, names and
 * logos arrays.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.Composable

/**
 * Top-level composable function for the TV Guide overlay.
 */
@Composable
fun ChannelGuideContent(
    list: List<GuideChannel>,
    currentIdx: Int,
    xc: XtreamClient,
    activity: PlayerActivity,
    ids: IntArray,
    names: Array<String>,
    logos: Array<String>?
) {
    // Removal runs before switchToChannel in onSelect, so the guide is already torn down when the
    // channel changes.
    ChannelGuideOverlay(
        channels  = list,
        initialIdx = currentIdx,
        xc        = xc,
        onSelect = { idx ->
            activity.removeOverlay(activity.guideOverlayView); activity.guideOverlayView = null
            activity.switchToChannel(idx, ids, names, logos)
        },
        onClose = { activity.removeOverlay(activity.guideOverlayView); activity.guideOverlayView = null },
    )
}
