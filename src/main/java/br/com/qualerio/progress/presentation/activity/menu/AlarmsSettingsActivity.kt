/*
 * Shows and edits three alarm settings: an exercise alert with a morning, afternoon or evening
 * time, a sedentary alert and a tracker flag. On create, AlarmPresenter loads the settings with
 * work on the io scheduler and results on the main thread. If the load fails, values are read from
 * SettingsPreferences instead. Either way the switches and labels are filled and the loading
 * layout is hidden. Later switch changes and label taps send SettingsRequest objects through the
 * same presenter, and textActualSelection holds the chosen exercise time for all of these paths.
 */
package br.com.qualerio.progress.presentation.activity.menu

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat

import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.requests.SettingsRequest
import br.com.qualerio.progress.data.preferences.SettingsPreferences
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.hideShowLoadingLayout
import br.com.qualerio.progress.presentation.base.setupToolbar
import br.com.qualerio.progress.presentation.presenters.AlarmPresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_alarms.*

class AlarmsSettingsActivity : BaseActivity() {

    private lateinit var presenter: AlarmPresenter
    // Holds "morning", "afternoon", "evening" or empty for no time. Turning the exercise switch
    // off keeps this value, so turning it back on restores the previous time.
    private var textActualSelection = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        setContentView(R.layout.activity_alarms)

        presenter = AlarmPresenter(
            ThreadExecutor(Schedulers.io()),
            PostThreadExecutor(AndroidSchedulers.mainThread())
        )

        presenter.getAlarm({
            SettingsPreferences.updateNotificationSettings(it)
            // A null alert becomes empty, which leaves every label gray and the exercise switch
            // off.
            textActualSelection = it.alertExercise ?: ""
            // Runs before the switch is set: for a known time, changeExerciseText turns the switch
            // on itself. If the listeners below are already attached at that point, this can post
            // the loaded values back.
            changeExerciseTextByString(textActualSelection)
            exerciseSwitch.isChecked = (textActualSelection.isNotEmpty())
            sedentarySwitch.isChecked = (it.alertSedentary == "yes")
            trackerSwitch.isChecked = (it.tracker == "yes")
            this.hideShowLoadingLayout(null, 300)

        }, {
            // Fall back to the locally stored settings when the request fails
            textActualSelection = SettingsPreferences.exerciseSetting
            changeExerciseTextByString(textActualSelection)
            exerciseSwitch.isChecked = (textActualSelection.isNotEmpty())
            sedentarySwitch.isChecked = (SettingsPreferences.sedentarySetting)
            trackerSwitch.isChecked = (SettingsPreferences.trackerSetting)
            this.hideShowLoadingLayout(null, 300)
        })

        setClickListener()
        setupToolbar(R.string.configure_alarms)

        // Turning the switch on with no remembered time defaults to morning. Because the switch is
        // already checked by then, changeExerciseText posts that time at once.
        exerciseSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                if (textActualSelection.isEmpty()) {
                    textActualSelection = "morning"
                    changeExerciseTextByString(textActualSelection)
                } else {
                    changeExerciseTextByString(textActualSelection)
                }
            } else {
                // An empty request clears the exercise alert on the server side of the presenter;
                // only the labels are reset locally.
                presenter.postExercise(SettingsRequest("", "", ""))
                resetColorOfTextViews()
            }
        }

        sedentarySwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // In the requests shown here, the third field carries the sedentary yes/no flag,
                // the first carries the tracker flag and the second carries the exercise time.
                presenter.postSedentary(SettingsRequest("", "", "yes"))
            } else {
                presenter.postSedentary(SettingsRequest("", "", "no"))
            }
        }

        trackerSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                presenter.postTracker(SettingsRequest("yes", "", ""))
            } else {
                presenter.postTracker(SettingsRequest("no", "", ""))
            }
        }
    }

    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun resetColorOfTextViews() {
        morning.setTextColor(ContextCompat.getColor(this, R.color.gray))
        afternoon.setTextColor(ContextCompat.getColor(this, R.color.gray))
        evening.setTextColor(ContextCompat.getColor(this, R.color.gray))
    }

    private fun setClickListener() {
        morning.setOnClickListener { changeExerciseTextByString("morning") }
        afternoon.setOnClickListener { changeExerciseTextByString("afternoon") }
        evening.setOnClickListener { changeExerciseTextByString("evening") }
    }

    // Highlights only the chosen label. Example: tapping evening while the switch is off sets the
    // text to evening and checks the switch. The switch listener then calls this method again with
    // the switch on, so exactly one post is made.
    private fun changeExerciseText(actualSelection: TextView, text: String) {
        textActualSelection = text
        resetColorOfTextViews()
        actualSelection.setTextColor(ContextCompat.getColor(this, R.color.my_secondary))
        if (exerciseSwitch.isChecked) {
            presenter.postExercise(SettingsRequest("", textActualSelection, ""))
        } else {
            // Turning the switch on triggers its listener, which posts the selection
            exerciseSwitch.isChecked = true
        }
    }

    // Unknown text, including empty, only grays the labels and changes neither textActualSelection
    // nor the switch.
    private fun changeExerciseTextByString(text: String) {
        when (text) {
            "morning" -> changeExerciseText(morning, text)
            "afternoon" -> changeExerciseText(afternoon, text)
            "evening" -> changeExerciseText(evening, text)
            else -> resetColorOfTextViews()
        }
    }

    override fun onDestroy() {
        // The presenter is released before the activity finishes its own teardown.
        presenter.destroy()
        super.onDestroy()
    }
}
