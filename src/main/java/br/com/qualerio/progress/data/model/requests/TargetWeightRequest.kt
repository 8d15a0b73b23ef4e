/*
 * Wraps a single immutable Float weightGoal; no unit or range is enforced here.
 */
package br.com.qualerio.progress.data.model.requests

class TargetWeightRequest (
    val weightGoal: Float
)
