/*
 * Fetches the Firebase instance id in the background when a debug row is tapped. The completion
 * listener then hands the id to the system share chooser as plain text. On failure it shows a long
 * toast with the task's exception instead.
 */
package br.com.qualerio.progress.presentation.fragments

import android.view.View
import android.widget.Toast

import androidx.core.app.ShareCompat

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId

internal class DebugFirebaseIdRowListener(private val fragment: SettingsFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Toast.makeText(fragment.activity, "get id failed: " + task.exception, Toast.LENGTH_LONG).show()
                    // The labelled return leaves only the lambda, so nothing is shared after a
                    // failed task.
                    return@OnCompleteListener
                }

                // Get Instance ID
                val firebaseId = task.result?.id

                ShareCompat.IntentBuilder.from(fragment.activity!!)
                    .setChooserTitle("ID para Firebase In-App Messaging")
                    .setText(firebaseId)
                    .setType("text/plain")
                    .startChooser()
            })
    }
}
