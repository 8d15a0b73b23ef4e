/*
 * Carries a success flag, two profiles, a badge list and posts, marked Serializable for Java
 * serialization.
 */
package br.com.qualerio.progress.data.model.requestscancelSubscription

import br.com.qualerio.progress.data.model.Badge
import br.com.qualerio.progress.data.model.Feed
import br.com.qualerio.progress.data.model.Profile

import java.io.Serializable

data class ProfileRequest(
    var success: Boolean,
    var profile: Profile,
    var profileForId: Profile,
    var badges: List<Badge>,
    val posts: List<Feed>?
) : Serializable
