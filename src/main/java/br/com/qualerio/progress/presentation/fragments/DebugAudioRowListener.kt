/*
 * Opens the "audio_training_map" route through Router from a debug settings row. It passes a
 * Bundle of fixed sample values: duration, exercise id, points, distance, average speed and mock
 * GPS coordinates.
 */
package br.com.qualerio.progress.presentation.fragments

import android.os.Bundle
import android.view.View

import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.gps.getMockCoordinates

import java.io.Serializable

internal class DebugAudioRowListener(private val fragment: SettingsFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        val arguments = Bundle()
        arguments.putLong("audioDurationExtras", 60L)
        arguments.putString("audioExerciseIdExtras", "oentz4")
        arguments.putString("audioPointsExtras", "14")
        arguments.putInt("audioDistanceExtras", 1500)
        // putSerializable needs a Serializable, and the cast throws ClassCastException if
        // getMockCoordinates returns anything else.
        arguments.putSerializable(
            "audioLocationsExtras",
            getMockCoordinates() as Serializable
        )
        arguments.putFloat("averageSpeedExtras", 4.7f)
        Router.route(fragment.activity, "audio_training_map", arguments)
    }
}
