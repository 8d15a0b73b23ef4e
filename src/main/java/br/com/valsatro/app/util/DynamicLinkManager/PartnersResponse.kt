/*
 * Body of the partner-URL response: a Gson JsonObject of metadata plus the success, popups and
 * profile passed to BaseResponse; the metadata is sent to the login route as a string.
 */
package br.com.valsatro.app.util.DynamicLinkManager

import br.com.qualerio.progress.data.model.Popup
import br.com.qualerio.progress.data.model.Profile
import br.com.qualerio.progress.data.model.responses.BaseResponse
import com.google.gson.JsonObject
import java.io.Serializable

class PartnersResponse(
    val metadata: JsonObject,
    success: Boolean,
    popups: List<Popup>?,
    profile: Profile?
) : BaseResponse(success, popups, profile), Serializable {
}
