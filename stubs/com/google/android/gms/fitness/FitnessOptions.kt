// Stand-in for Google Fit's FitnessOptions: the data types asked for, as Google sign-in scopes.
package com.google.android.gms.fitness

import com.google.android.gms.common.api.Scope
import com.google.android.gms.fitness.data.DataType

class FitnessOptions private constructor(val impliedScopes: List<Scope>) {

    class Builder internal constructor() {
        private val scopes = LinkedHashSet<String>()

        /**
         * Access defaults to read here; the real builder requires it.
         */
        fun addDataType(dataType: DataType, access: Int = ACCESS_READ) = apply {
            scopes.add(dataType.scope + if (access == ACCESS_READ) ".read" else ".write")
        }

        fun build() = FitnessOptions(scopes.map { Scope(it) })
    }

    companion object {
        const val ACCESS_READ = 0

        @JvmStatic
        fun builder() = Builder()
    }
}
