/*
 * Groups a success flag, popups, a Profile and a Workout in one Serializable data class.
 */
package br.com.qualerio.progress.data.model.requests

import br.com.qualerio.progress.data.model.Popup
import br.com.qualerio.progress.data.model.Profile
import br.com.qualerio.progress.data.model.Workout
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Gson reads the training JSON key into workout; elements of the popups list may be null.
 */
data class TrainingGeneratedRequest(
        var success: Boolean,
        var popups: List<Popup?>,
        var profile: Profile,
        @SerializedName("training")
        var workout: Workout
) : Serializable
