/*
 * Records when a free user started and reports, once per event, how many whole hours passed from
 * that start until three first-time events. Each hour count is sent to Analytics and stored, so a
 * stored key means "already reported". Every method shares a single editor that is created when
 * the object starts.
 */
package br.com.qualerio.progress.data.preferences

import android.content.Context

import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.analytics.Analytics

object FreeUserPreferences {

    private val prefs =
        WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
    /**
     * This editor is reused by every method, so each apply also flushes any change still pending
     * in it.
     */
    private val editor = prefs.edit()

    private const val initial_time_free_user_key = "initialTimeFreeUser"

    private const val hours_to_first_workouts_click_buy_key = "toFirstClickBuyHoursWorkouts"
    private const val hours_to_first_plan_click_buy_key = "toFirstClickBuyHoursPlan"
    private const val hours_to_subscribe_key = "toSubsHours"

    fun getFreeUserInitialDate(): Long {
        // Falls back to the current time when unset, which would give an elapsed time of 0; the
        // setters below check contains first.
        return prefs.getLong(initial_time_free_user_key, System.currentTimeMillis())
    }

    fun setFreeUserInitialDate() {

        // Only the first call records a time; later calls keep the original start.
        if (!prefs.contains(initial_time_free_user_key)) {
            editor.putLong(initial_time_free_user_key, System.currentTimeMillis())
            editor.apply()
        }
    }

    fun setHoursToWorkoutsFirstSubsClick() {

        // Needs a recorded start and no earlier report. For example, a start at 10:00 and a click
        // at 13:59 give 3.98 hours, which truncates to 3.
        if (!prefs.contains(hours_to_first_workouts_click_buy_key) && prefs.contains(initial_time_free_user_key)) {
            val hoursToClick =
                (System.currentTimeMillis() - getFreeUserInitialDate()) / (60 * 60 * 1000)

            Analytics.customEventWithNumberParameter(
                "time_to_workouts_subs_click",
                hoursToClick
            )
            editor.putLong(hours_to_first_workouts_click_buy_key, hoursToClick)
            editor.apply()
        }
    }

    fun setHoursToFirstPlanSubsClick() {

        if (!prefs.contains(hours_to_first_plan_click_buy_key) && prefs.contains(initial_time_free_user_key)) {
            val hoursToClick =
                (System.currentTimeMillis() - getFreeUserInitialDate()) / (60 * 60 * 1000)

            Analytics.customEventWithNumberParameter(
                "time_to_plan_subs_click",
                hoursToClick
            )
            editor.putLong(hours_to_first_plan_click_buy_key, hoursToClick)
            editor.apply()
        }
    }

    fun setHoursToSubscribe() {

        if (!prefs.contains(hours_to_subscribe_key) && prefs.contains(initial_time_free_user_key)) {
            val hoursSubscribe =
                (System.currentTimeMillis() - getFreeUserInitialDate()) / (60 * 60 * 1000)

            Analytics.customEventWithNumberParameter(
                "time_to_subscribe",
                hoursSubscribe
            )
            editor.putLong(hours_to_subscribe_key, hoursSubscribe)
            editor.apply()
        }
    }

    /**
     * Once the start is removed, setFreeUserInitialDate can record a new one and all three events
     * can be reported again.
     */
    fun clear() {
        editor.remove(initial_time_free_user_key)
        editor.remove(hours_to_first_workouts_click_buy_key)
        editor.remove(hours_to_first_plan_click_buy_key)
        editor.remove(hours_to_subscribe_key)
        editor.apply()
    }

}
