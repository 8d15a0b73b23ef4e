/*
 * Adds a mutable list of Filter fields to the BaseResponse data; success, popups and profile are
 * passed through to the base constructor.
 */
package br.com.qualerio.progress.data.model.responses

import br.com.qualerio.progress.data.model.Filter
import br.com.qualerio.progress.data.model.Popup
import br.com.qualerio.progress.data.model.Profile

class TrainingPlanParametersResponse(
        success: Boolean,
        popups: List<Popup>?,
        profile: Profile?,
        var fields: List<Filter>
) : BaseResponse(success, popups, profile)
