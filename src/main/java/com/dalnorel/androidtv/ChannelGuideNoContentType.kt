package com.dalnorel.androidtv

/**
 * Tipo de conteudo padrao das linhas do guia de canais: sempre null.
 */
internal object ChannelGuideNoContentType : (Any?) -> Any? {
    /**
     * Returning null puts every row under one shared content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
