package com.dalnorel.androidtv

/** Tipo de conteudo do item no indice i, obtido pela funcao [contentType]. */
internal class ChannelGuideContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before contentType runs.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
