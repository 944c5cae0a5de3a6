package com.dalnorel.androidtv

/**
 * Pick do canal no guia: chama o callback com o indice do canal na lista.
 */
internal class ChannelGuidePickAction(
    private val onPick: (Int) -> Unit,
    private val channels: List<GuideChannel>,
    private val ch: GuideChannel,
) : () -> Unit {
    /**
     * indexOf finds the first equal channel, or gives -1 if ch isn't there.
     */
    override fun invoke() { onPick(channels.indexOf(ch)) }
}
