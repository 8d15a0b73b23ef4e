/*
 * Holds a weeks result: a success flag, popups, a profile and the list of weeks, all mutable and
 * non-null.
 */
package br.com.qualerio.progress.data.model.requests

import br.com.qualerio.progress.data.model.Popup
import br.com.qualerio.progress.data.model.Profile
import br.com.qualerio.progress.data.model.Week

data class WeeksRequest(
        var success: Boolean,
        var popups: List<Popup>,
        var profile: Profile,
        var weeks: List<Week>
)
