/*
 * Holds one external id; as a plain class, its equality is by identity.
 */
package br.com.qualerio.progress.data.model.requests

import java.io.Serializable

class CorporateRedeemRequest(
    val externalId: String
) : Serializable
