// Stand-in for Intercom's UserAttributes: the attributes handed to the Intercom stand-in.
package io.intercom.android.sdk

class UserAttributes private constructor(val values: Map<String, Any?>) {

    class Builder {
        private val values = mutableMapOf<String, Any?>()

        fun withEmail(email: String?) = apply { values["email"] = email }

        fun withName(name: String?) = apply { values["name"] = name }

        fun withCustomAttribute(key: String, value: Any?) = apply { values[key] = value }

        fun build() = UserAttributes(values.toMap())
    }
}
