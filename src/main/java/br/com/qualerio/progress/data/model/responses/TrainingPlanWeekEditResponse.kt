/*
 * Extends BaseResponse with a single read-only PlanWeek; success, popups and profile pass to the
 * base constructor.
 */
package br.com.qualerio.progress.data.model.responses

import br.com.qualerio.progress.data.model.PlanWeek
import br.com.qualerio.progress.data.model.Popup
import br.com.qualerio.progress.data.model.Profile

class TrainingPlanWeekEditResponse(
        success: Boolean,
        popups: List<Popup>?,
        profile: Profile?,
        val planWeek: PlanWeek
) : BaseResponse(success, popups, profile)
