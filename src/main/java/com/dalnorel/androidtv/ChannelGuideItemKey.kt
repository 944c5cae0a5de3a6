package com.dalnorel.androidtv

/** Chave do item no indice i, obtida pela funcao [key]. */
internal class ChannelGuideItemKey(
    private val key: (GuideChannel) -> Any,
    private val items: List<GuideChannel>,
) : (Int) -> Any {
    /**
     * i must be a valid index into items, or items[i] throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
