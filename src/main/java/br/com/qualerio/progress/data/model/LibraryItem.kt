/*
 * Holds one library entry as a serializable data class; the nullable fields may be absent, while
 * the others must always be set.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

/**
 * Equality and hashCode use every property, and all are var, so changing an item stored as a map
 * key or in a set breaks lookups.
 */
data class LibraryItem(
    var id : String,
    var exerciseId : String,
    var key : String,
    var name : String,
    var text : String,
    var type : String,
    var imageUrl : String,
    var duration : Int?,
    var nextWorkout : Int?,
    var workoutsCount : Int?,
    var progress : Int?,
    var locked : Boolean,
    var showLock : Boolean,
    var details : String?,
    var sellGroup : String?,
    var tags: List<String>?,
) : Serializable
