/*
 * Serializable label with an active flag; both have defaults, so PlanArgument() gives an empty,
 * active label.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

class PlanArgument(val label: String = "", val active: Boolean = true) : Serializable
