/*
 * Extends BaseResponse with mutable trainings and tags lists.
 */
package br.com.qualerio.progress.data.model.responses

import br.com.qualerio.progress.data.model.LibraryItem
import br.com.qualerio.progress.data.model.Popup
import br.com.qualerio.progress.data.model.Profile

class SearchTrainingsResponse(
        success: Boolean,
        popups: List<Popup>?,
        profile: Profile?,
        var trainings: List<LibraryItem>,
        var tags: List<String>
) : BaseResponse(success, popups, profile)
