// Stand-in for Crashlytics (no crash-report server here): keeps the user and the reported exceptions in memory.
package com.crashlytics.android

object Crashlytics {
    var userId: String? = null
        private set
    var email: String? = null
        private set
    val exceptions = mutableListOf<Throwable>()

    fun setUserIdentifier(identifier: String?) {
        userId = identifier
    }

    fun setUserEmail(email: String?) {
        this.email = email
    }

    fun logException(throwable: Throwable) {
        exceptions.add(throwable)
    }
}
