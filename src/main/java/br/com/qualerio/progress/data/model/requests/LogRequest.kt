package br.com.qualerio.progress.data.model.requests

import br.com.qualerio.progress.data.model.Popup
import br.com.qualerio.progress.data.model.Profile
import java.io.Serializable

/**
 * Work with the body, response to login and register endpoints
 */
data class LogRequest(
        /** Operation result */
        var success: Boolean,
        /** Messages coming on login */
        var popups: List<Popup>,
        /** The authenticated user data */
        var profile: Profile) : Serializable
