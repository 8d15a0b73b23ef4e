/*
 * Holds one workout's listing data as a mutable, Serializable value; only title has a default, so
 * callers may omit it.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

data class WorkoutDetails(
    var id: String,
    var position: Int,
    var duration: Int,
    var exercises: String,
    var completed: Boolean,
    var thumbnail: String,
    var locked: Boolean,
    var type: String,
    var title: String = ""
) : Serializable
