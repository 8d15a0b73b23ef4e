// Stand-in for the Intercom SDK (no messenger server here): keeps the registered user and records each composer opened for them.
package io.intercom.android.sdk

import io.intercom.android.sdk.identity.Registration

class Intercom private constructor() {
    var userId: String? = null
        private set
    val userAttributes = mutableMapOf<String, Any?>()
    /** The user each message composer was opened for (null when none was registered). */
    val composersOpened = mutableListOf<String?>()

    fun registerIdentifiedUser(registration: Registration) {
        userId = registration.userId
        registration.attributes?.let { updateUser(it) }
    }

    fun updateUser(attributes: UserAttributes) {
        userAttributes.putAll(attributes.values)
    }

    fun logout() {
        userId = null
        userAttributes.clear()
    }

    fun displayMessageComposer() {
        composersOpened.add(userId)
    }

    companion object {
        private val instance = Intercom()

        @JvmStatic
        fun client() = instance
    }
}
