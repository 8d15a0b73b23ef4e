package br.com.qualerio.progress.data.model.requests

import br.com.qualerio.progress.data.model.PlanWeek

/**
 * Object to add planning to the week
 */
class PlanWeekRequest(
    /**
     * Weekly planning
     */
    val weekDays: PlanWeek)
