package br.com.qualerio.progress.data.model.requests

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Para as perguntas após o login
 */
data class LoginMessageRequest(
        var success: Boolean,
        @SerializedName(value = "next_message")
        var message: LoginMessage) : Serializable
