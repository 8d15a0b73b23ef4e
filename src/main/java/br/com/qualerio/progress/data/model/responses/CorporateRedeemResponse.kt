/*
 * Redeem result with a read-only success flag and a nullable message and profile.
 */
package br.com.qualerio.progress.data.model.responses

import br.com.qualerio.progress.data.model.Profile

class CorporateRedeemResponse(
        val success: Boolean,
        var message: String?,
        var profile: Profile?
)
