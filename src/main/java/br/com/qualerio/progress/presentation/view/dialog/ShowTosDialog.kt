/*
 * Shows a terms-of-use dialog whose HTML content has working links. The user must accept or
 * decline, because the dialog can't be cancelled. On accept, a background TosJob is queued and
 * then the caller's callback runs.
 */
package br.com.qualerio.progress.presentation.view.dialog

import android.app.Activity
import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.widget.TextView

import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.Tos
import br.com.qualerio.progress.util.extensions.extractHtml
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import br.com.qualerio.progress.util.jobs.TosJob

import com.afollestad.materialdialogs.customview.customView
import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.config.Configuration

fun showTosDialog(activity: Activity?, tos: Tos, onAccepted: () -> Unit) {
    // With no activity there is nothing to show the dialog on, so the function returns silently.
    val activityNn = activity ?: return

    // A new JobManager is built on each call and holds the job queued on accept.
    val jobManager = JobManager(Configuration.Builder(activityNn).build())


    val inflater =
        activityNn.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val layout = inflater.inflate(
        R.layout.view_html_tos,
        null
    )

    layout.findViewById<TextView>(R.id.textHtmlTos).apply {
        text = tos.content.extractHtml()
        // Without LinkMovementMethod, links in the HTML would be shown but could not be tapped.
        movementMethod = LinkMovementMethod.getInstance()
    }

    // SafeMaterialDialog can return null, in which case nothing is shown and no job is queued.
    SafeMaterialDialog(activityNn)?.apply {
        title(R.string.terms_of_use)
        customView(view = layout)
        cancelable(false)
        positiveButton(R.string.accept) {
            // The job is queued before onAccepted runs.
            jobManager.addJobInBackground(TosJob(tos))
            onAccepted()
        }
        negativeButton()
    }?.show()
}
