/*
 * Extends BaseResponse with a read-only TrainingPlanWeek, stored under the name trainingPlan; the
 * other three parameters go to BaseResponse.
 */
package br.com.qualerio.progress.data.model.responses

import br.com.qualerio.progress.data.model.Popup
import br.com.qualerio.progress.data.model.Profile
import br.com.qualerio.progress.data.model.TrainingPlanWeek

class TrainingPlanWeekResponse(
        success: Boolean,
        popups: List<Popup>?,
        profile: Profile?,
        val trainingPlan: TrainingPlanWeek
) : BaseResponse(success, popups, profile)
