/*
 * Holds one user's profile as a single mutable record that Java object serialization can write and
 * read. Every property is a constructor parameter, so the generated equals, hashCode, copy and
 * toString cover all of them.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

/**
 * Only coverImageUrl has a default, and plan after it has none, so a caller that omits
 * coverImageUrl must pass plan by name. The seven nullable properties may hold null.
 */
data class Profile(
    var imageUrl: String,
    var name: String,
    var userName: String,
    var level: Int,
    var xp: Int,
    var nextLevelXp: Int,
    var rank: String,
    var streak: Int,
    var subscriber: Boolean,
    var nextLevelProgress: Float,
    var weight: Float,
    var height: Int,
    var freeTrialDaysRemaining: Int,
    var week: Int,
    var points: Int,
    var goal: Int,
    var remainingPoints: Int,
    var age: Int,
    var currentDay: Int,
    var duration: Int,
    var email: String,
    var imc: Float,
    var gender: String?,
    var birthdate: String?,
    var createdAt: String?,
    var weightGoal: Float,
    var idealWeightMin: Float,
    var idealWeightMax: Float,
    var id: String,
    var hasTrainingPlan: Boolean,
    var pendingTos: Boolean,
    var supported: Boolean,
    var supporter: Boolean,
    var instagram: String?,
    var firstLogin: Long?,
    var completedCount: Int,
    var quitCount: Int,
    var inapp: Boolean,
    var coverImageUrl: String? = null,
    var plan: Boolean?
) : Serializable
