package br.com.qualerio.progress.data.model.requests

import java.io.Serializable

/**
 * Only id is required; every other field defaults to null, so check type and lists before reading
 * them.
 */
data class LoginMessage(
        /** Mensagem ID para questionario */
        var id: String,
        /** Tipo da mensagem text/activity/preference-multi-select/preference-select */
        var type: String? = null,
        /** Texto da mensagem */
        var messages: List<String>? = null,
        /** Respostas da mensagem */
        var answers: List<Answers>? = null,
        /** Informações da activity */
        var metadata: String? = null,
        /** Resposta da activity de registro da pessoa como actored */
        var answer: String? = null) : Serializable
