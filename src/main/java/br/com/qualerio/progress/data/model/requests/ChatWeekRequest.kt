/*
 * Mirrors ChatRequest but swaps the message list for a nullable week, so both profile and week may
 * be null.
 */
package br.com.qualerio.progress.data.model.requests

import br.com.qualerio.progress.data.model.Popup
import br.com.qualerio.progress.data.model.Profile
import br.com.qualerio.progress.data.model.Week
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ChatWeekRequest(
        var success: Boolean,
        var popups: List<Popup>,
        var profile: Profile?,
        var week: Week?,
        @SerializedName("next_message") var message: LoginMessage
) : Serializable
