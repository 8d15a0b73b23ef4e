/*
 * Shows a list of workouts in a RecyclerView, one item_workout row each, and reports the
 * WorkoutDetails of a tapped row through the onClick callback. Either updateWorkouts overload
 * replaces the whole backing list and redraws every row. onBindViewHolder then reads one entry by
 * position and chooses which of the check, play and lock icons and masks to show, how to render
 * the duration, and which text and thumbnail to load. Lock state depends on the global
 * AuthPreferences.isPremium flag as read at bind time, so a row only changes after a rebind.
 */
package br.com.qualerio.progress.presentation.view.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.Training
import br.com.qualerio.progress.data.model.WorkoutDetails
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.util.NMUtil
import br.com.qualerio.progress.util.extensions.load

class WorkoutsAdapter(val activity: Activity, val onClick: (WorkoutDetails) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater =
        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * The adapter owns this list, and callers' elements are copied into it, so later changes to a
     * passed-in list do not show until updateWorkouts is called again.
     */
    private val workouts = mutableListOf<WorkoutDetails>()
    private var nextWorkout: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return WorkoutViewHolder(inflater.inflate(R.layout.item_workout, parent, false))
    }

    fun updateWorkouts(workouts: List<WorkoutDetails>) {
        this.workouts.clear()
        this.workouts.addAll(workouts)
        // This is a full refresh with no item-level diff, so RecyclerView rebinds every visible
        // row.
        notifyDataSetChanged()
    }

    fun updateWorkouts(training: Training) {
        this.workouts.clear()
        this.workouts.addAll(training.workouts)
        this.nextWorkout = training.nextWorkout
        notifyDataSetChanged()
    }

    override fun getItemCount() = workouts.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates WorkoutViewHolder and the
        // adapter declares no other view type.
        holder as WorkoutViewHolder

        val workout = workouts[position]

        // Locking applies only to non-premium users, so a locked workout seen by a premium user is
        // shown as completed or playable like any other.
        if (workout.locked && !AuthPreferences.isPremium) {
            holder.checkImg.visibility = View.GONE
            holder.playImg.visibility = View.GONE
            holder.lockImg.visibility = View.VISIBLE
            holder.checkMask.visibility = View.GONE
            holder.playMask.visibility = View.VISIBLE
        } else {
            // Every branch sets all five icon and mask visibilities, because a recycled holder
            // keeps whatever the previous row left.
            holder.lockImg.visibility = View.GONE

            if (workout.completed) {
                holder.checkImg.visibility = View.VISIBLE
                holder.playImg.visibility = View.GONE
                holder.checkMask.visibility = View.VISIBLE
                holder.playMask.visibility = View.GONE
            } else {
                holder.checkImg.visibility = View.GONE
                holder.playImg.visibility = View.VISIBLE
                holder.checkMask.visibility = View.GONE
                holder.playMask.visibility = View.VISIBLE
            }
        }

        holder.textWorkoutTitle.text = workout.title

        // Any type other than the two named ones is treated as a duration already in seconds.
        when (workout.type) {
            "streaming_video" -> {
                // The other branches set the duration back to VISIBLE because this row's view may
                // be recycled for a workout that has a duration.
                holder.textWorkoutDuration.visibility = View.GONE
            }
            "audio_training_gps" -> {
                // For example, a stored 90000 is passed on as 90 seconds.
                holder.textWorkoutDuration.visibility = View.VISIBLE
                // GPS audio trainings carry their duration in milliseconds
                holder.textWorkoutDuration.text =
                    NMUtil.formatDurationSecondsToMinutes(workout.duration / 1000)

            }
            else -> {
                holder.textWorkoutDuration.visibility = View.VISIBLE
                holder.textWorkoutDuration.text =
                    NMUtil.formatDurationSecondsToMinutes(workout.duration)
            }
        }

        holder.textWorkoutContent.text = workout.exercises
        holder.imagePreview.load(workout.thumbnail)

        // A new listener is set on each bind, so a tap reports the workout bound here and not one
        // from an earlier use of the recycled view.
        holder.rootLayoutWorkouts.setOnClickListener { onClick.invoke(workout) }
    }

    inner class WorkoutViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * With the !! assertions, a layout missing any of these ids fails as soon as the holder is
         * created, not later during binding.
         */
        val textWorkoutTitle = itemView.findViewById<TextView>(R.id.textItemWorkoutName)!!
        val textWorkoutDuration = itemView.findViewById<TextView>(R.id.textItemWorkoutDuration)!!
        val textWorkoutContent = itemView.findViewById<TextView>(R.id.textItemWorkoutContent)!!
        val rootLayoutWorkouts = itemView.findViewById<View>(R.id.rootLayoutWorkouts)!!
        val checkImg = itemView.findViewById<View>(R.id.check)!!
        val playImg = itemView.findViewById<View>(R.id.play)!!
        val lockImg = itemView.findViewById<View>(R.id.lock)!!
        val checkMask = itemView.findViewById<View>(R.id.completeMask)!!
        val playMask = itemView.findViewById<View>(R.id.mask)!!
        val imagePreview = itemView.findViewById<ImageView>(R.id.imageItemWorkout)!!
    }

}
