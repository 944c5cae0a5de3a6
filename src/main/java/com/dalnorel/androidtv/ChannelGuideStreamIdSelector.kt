package com.dalnorel.androidtv

internal object ChannelGuideStreamIdSelector : (GuideChannel) -> Any {
    /**
     * Returns the channel's streamId, the guide list's item key.
     */
    override fun invoke(channel: GuideChannel): Any = channel.streamId
}
