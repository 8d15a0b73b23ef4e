/*
 * Wraps a list of exercise items with a tracker label, serializable so it can be passed along
 * whole.
 */
package br.com.qualerio.progress.data.model.requests

import br.com.qualerio.progress.data.model.GoogleFitExerciseItem
import java.io.Serializable

/**
 * The tracker defaults to "gfit" when the caller gives only the exercise list.
 */
data class GoogleFitExerciseRequest(var exercises: List<GoogleFitExerciseItem>, var tracker: String = "gfit") : Serializable
