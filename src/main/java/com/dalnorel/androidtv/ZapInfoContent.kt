/*
 * Shows the zap info overlay for one stream. Dismissing it clears the activity's showing flag and
 * removes its view.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.Composable

@Composable
fun ZapInfoContent(
    name:     String,
    logo:     String?,
    streamId: Int,
    xc:       XtreamClient,
    activity: PlayerActivity
) {
    // The flag is reset before the view is removed and its reference dropped.
    ZapInfoOverlay(
        channelName = name,
        logoUrl     = logo,
        streamId    = streamId,
        xc          = xc,
        onDismiss = {
            activity.zapInfoShowing.value = false
            activity.removeOverlay(activity.zapInfoView)
            activity.zapInfoView = null
        }
    )
}
