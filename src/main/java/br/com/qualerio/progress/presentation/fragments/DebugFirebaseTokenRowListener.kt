/*
 * Fetches the Firebase instance id result in the background when a debug row is tapped. The
 * completion listener then offers its messaging token through the system share chooser as plain
 * text. A failed task shows a long toast with the exception instead.
 */
package br.com.qualerio.progress.presentation.fragments

import android.view.View
import android.widget.Toast

import androidx.core.app.ShareCompat

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId

internal class DebugFirebaseTokenRowListener(private val fragment: SettingsFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Toast.makeText(fragment.activity, "getInstanceId failed: " + task.exception, Toast.LENGTH_LONG).show()
                    // The labelled return leaves only the lambda, so no share chooser opens after
                    // a failure.
                    return@OnCompleteListener
                }

                // Get Instance ID token
                val token = task.result?.token

                ShareCompat.IntentBuilder.from(fragment.activity!!)
                    .setChooserTitle("Token do Firebase Messaging")
                    .setText(token)
                    .setType("text/plain")
                    .startChooser()
            })
    }
}
