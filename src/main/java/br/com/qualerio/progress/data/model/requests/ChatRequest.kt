/*
 * Carries a success flag, popups, a nullable profile, messages and the next message in one
 * serializable object.
 */
package br.com.qualerio.progress.data.model.requests

import br.com.qualerio.progress.data.model.Message
import br.com.qualerio.progress.data.model.Popup
import br.com.qualerio.progress.data.model.Profile
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ChatRequest(
        var success: Boolean,
        var popups: List<Popup>,
        var profile: Profile?,
        var messages: List<Message>,
        @SerializedName("next_message") var message: LoginMessage
) : Serializable
