/*
 * Serializable option record holding id, label, type and cta strings plus a nullable image.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

data class HomeOption(
    var id: String,
    var label: String,
    var type: String,
    var cta: String,
    var image: String?
) : Serializable
