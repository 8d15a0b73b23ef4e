/*
 * Extends BaseResponse with one read-only TrainingPlan, which is non-null, unlike the nullable
 * popups and profile it inherits.
 */
package br.com.qualerio.progress.data.model.responses

import br.com.qualerio.progress.data.model.Popup
import br.com.qualerio.progress.data.model.Profile
import br.com.qualerio.progress.data.model.TrainingPlan

class TrainingPlanResponse(
        success: Boolean,
        popups: List<Popup>?,
        profile: Profile?,
        val trainingPlan: TrainingPlan
) : BaseResponse(success, popups, profile)
