package com.dalnorel.androidtv

internal object ChannelGuideStreamIdSelector : (GuideChannel) -> Any? {
    /**
     * Returns the channel's streamId, typed as Any? for generic selector use.
     */
    override fun invoke(it: GuideChannel): Any? = it.streamId
}
