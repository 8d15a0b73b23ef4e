/*
 * Lists a workout's segments in one shared item_training_plan row, in one of two modes chosen by
 * the audio flag: audio segments or video workout items. Each mode has its own backing list,
 * replaced by its update method, and getItemCount and onBindViewHolder read whichever list the
 * flag selects. setAudioMode only changes the flag, so a call to an update method or a notify is
 * needed afterwards for the rows to match. Video items whose mode is not "rest" show a thumbnail
 * and the how-to view, and open "preview_exercise" through Router on tap.
 */
package br.com.qualerio.progress.presentation.view.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.AudioWorkoutSegment
import br.com.qualerio.progress.data.model.WorkoutItem
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.extensions.formatSecondsToMostSignificant
import br.com.qualerio.progress.util.extensions.load

class WorkoutDetailsAdapter(
    val activity: Activity,
    var audio: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val layoutInflater: LayoutInflater = (activity.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE
    ) as LayoutInflater)
    /**
     * Public and mutable; edits made directly to either list bypass notifyDataSetChanged.
     */
    var workoutList = mutableListOf<WorkoutItem>()
    var audioWorkoutList = mutableListOf<AudioWorkoutSegment>()

    fun setAudioMode(audio: Boolean) {
        this.audio = audio
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(R.layout.item_training_plan, parent, false)
        return ItemTrainingViewHolder(view)
    }

    override fun getItemCount(): Int {
        return if (audio) audioWorkoutList.size else workoutList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        (holder as ItemTrainingViewHolder).apply {
            // Reset first because holders are recycled: a row last bound to a non-rest video item
            // would otherwise keep the how-to view and its click listener.
            viewHowToDo.visibility = View.GONE
            rootView.setOnClickListener(null)
            if (audio) {
                tvTitle.text = audioWorkoutList[position].title
                // Divided by 1000 and truncated to Int before formatting, so a duration of 90500
                // becomes 90.
                val duration = (audioWorkoutList[position].duration / 1000).toInt()
                tvDuration.text = duration.formatSecondsToMostSignificant(activity)
            } else {
                tvTitle.text = workoutList[position].description
                // Unlike the audio branch, the video duration is formatted without scaling.
                val duration = workoutList[position].duration
                tvDuration.text = duration.formatSecondsToMostSignificant(activity)
                if (workoutList[position].mode != "rest") {
                    viewHowToDo.visibility = View.VISIBLE
                    imageTraining.scaleType = ImageView.ScaleType.CENTER_CROP
                    imageTraining.load(workoutList[position].thumbnail, R.color.shimmer)
                    rootView.setOnClickListener {
                        val bundle = Bundle()
                        // Computed when the row is tapped, from the item at the position captured
                        // at bind time.
                        val isStreamingTraining =
                            workoutList[position].type == "streaming_training"
                        bundle.putSerializable(
                            "workoutItemExtra",
                            workoutList[position]
                        )
                        bundle.putBoolean("workoutIsBoolean", isStreamingTraining)
                        Router.route(activity, "preview_exercise", bundle)
                    }
                }
            }
        }
    }

    /**
     * Replaces the video list and rebinds every row, even while audio mode is showing the other
     * list.
     */
    fun updateVideoTrainingList(workouts: List<WorkoutItem>) {
        workoutList.clear()
        workoutList.addAll(workouts)
        notifyDataSetChanged()
    }

    fun updateAudioTrainingList(workouts: List<AudioWorkoutSegment>) {
        audioWorkoutList.clear()
        audioWorkoutList.addAll(workouts)
        notifyDataSetChanged()
    }

    inner class ItemTrainingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView = itemView.findViewById(R.id.textViewItemTrainingName)
        var tvDuration: TextView = itemView.findViewById(R.id.textViewItemTrainingDuration)
        var imageTraining: ImageView = itemView.findViewById(R.id.imageViewItemTraining)
        var viewHowToDo: View = itemView.findViewById(R.id.viewItemTrainingHowToDo)
        var rootView: View = itemView.findViewById(R.id.rootLayoutItemTraining)
    }

}
