/*
 * Three nullable settings strings, each defaulting to empty, so SettingsRequest() needs no
 * arguments.
 */
package br.com.qualerio.progress.data.model.requests

data class SettingsRequest(
    var tracker: String? = "",
    var alertExercise: String? = "",
    var alertSedentary: String? = ""
)
