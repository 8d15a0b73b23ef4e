/*
 * Adds click handlers that open info dialogs. Each function stops when the activity is finishing
 * or the view is null, then sets the listener on the UI thread; a click shows a SafeMaterialDialog
 * with text or a custom layout.
 */
package br.com.qualerio.progress.presentation.activity.trainingPlan

import android.app.Activity
import android.view.View
import br.com.qualerio.progress.R
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import com.afollestad.materialdialogs.customview.customView

fun View?.setInfoPointsClick(activity: Activity?) {
    activity?.let {
        // This return leaves the whole extension function, not only the let block.
        if (activity.isFinishing) return
    }

    if (this == null) return

    // When activity is null no listener is set.
    activity?.runOnUiThread {

        this.setOnClickListener {
            SafeMaterialDialog(activity)?.title(R.string.weekly_points_goal)
                    ?.message(R.string.weekly_points_goal_message)
                    ?.icon(R.drawable.ic_info)?.show()
        }

    }
}

fun View?.setInfoTrainingStatusClick(activity: Activity?) {
    activity?.let {
        if (activity.isFinishing) return
    }

    if (this == null) return

    activity?.runOnUiThread {

        this.setOnClickListener {

            SafeMaterialDialog(activity)?.icon(R.drawable.ic_info)?.title(R.string.training_status)?.show {
                customView(R.layout.dialog_info_training_status)

            }


        }

    }
}
