/*
 * Holds a success flag, a Training and a startButtonText string, all mutable.
 */
package br.com.qualerio.progress.data.model.requests

import br.com.qualerio.progress.data.model.Training

data class TrainingRequest(
        var success: Boolean,
        var training: Training,
        var startButtonText: String
)
