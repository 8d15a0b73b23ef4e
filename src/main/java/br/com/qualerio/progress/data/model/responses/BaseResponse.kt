/*
 * Open base for responses: a success flag plus nullable popups and profile, all overridable by
 * subclasses.
 */
package br.com.qualerio.progress.data.model.responses

import br.com.qualerio.progress.data.model.Popup
import br.com.qualerio.progress.data.model.Profile

open class BaseResponse(
        open var success: Boolean,
        open var popups: List<Popup>?,
        open var profile: Profile?
)
