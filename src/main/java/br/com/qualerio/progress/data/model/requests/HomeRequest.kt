/*
 * Groups a success flag, popups, a profile, a hint, a start value and home options into one value.
 */
package br.com.qualerio.progress.data.model.requests

import br.com.qualerio.progress.data.model.HomeOption
import br.com.qualerio.progress.data.model.Popup
import br.com.qualerio.progress.data.model.Profile

/**
 * Every field is a non-null var, so each can be reassigned but never set to null.
 */
data class HomeRequest(var success: Boolean,
                       var popups: List<Popup>,
                       var profile: Profile,
                       var hint: String,
                       var startAt: String,
                       var options: List<HomeOption>)
