/*
 * Shows a list of training-day items as rows in a RecyclerView, filling each row's status icon,
 * image, title, description and click handlers from a TrainingDayItem. Callers supply the data
 * through updateList and the click callbacks through updateItemClick and updateItemLongClick.
 * onBindViewHolder reads the shared exerciseList and the draggable flag, and both are set by
 * updateList. Because rows are recycled, binding first resets listeners and visibility and then
 * sets them again for the current item.
 */
package br.com.qualerio.progress.presentation.view.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.data.model.TrainingDayItem
import br.com.qualerio.progress.presentation.activity.trainingPlan.setInfoTrainingStatusClick
import br.com.qualerio.progress.util.extensions.formatPoints
import br.com.qualerio.progress.util.extensions.formatSecondsToMostSignificantResumed
import br.com.qualerio.progress.util.extensions.load

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Creates one view type only, so every ViewHolder can be cast to ItemWeekDayLogHolder.
 */
class WeekItemCardAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val layoutInflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * The click callbacks start as no-ops until a caller replaces them, so a click before that
     * does nothing.
     */
    private var onItemClick: (TrainingDayItem) -> Unit = {}
    private var onItemLongClick: (TrainingDayItem) -> Unit = {}
    private val exerciseList: MutableList<TrainingDayItem> = mutableListOf()
    /**
     * When true, status icons are hidden on every row; only updateList changes it.
     */
    private var draggable = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(R.layout.item_week_day_log, parent, false)
        return ItemWeekDayLogHolder(view)
    }

    override fun getItemCount(): Int = exerciseList.size

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val dailyLogHolder = holder as ItemWeekDayLogHolder
        dailyLogHolder.status.setInfoTrainingStatusClick(WorkoutApplication.activity)
        // Clears listeners left from the item this recycled row showed before, since
        // configureItemClick sets them only in some cases.
        dailyLogHolder.root.setOnClickListener(null)
        dailyLogHolder.root.setOnLongClickListener(null)

        // Hides the divider on the first row only, so it shows only between rows.
        dailyLogHolder.divider.visibility = if (position == 0) View.GONE else View.VISIBLE

        // Makes the icon visible again, since a previous bind of this recycled row may have set it
        // to GONE.
        dailyLogHolder.status.visibility = View.VISIBLE

        if (draggable.not()) {
            // Passes four callbacks that pick the icon or hide it, depending on the item's status.
            exerciseList[position].doWhenTrainingDayItemStatusIs(
                {dailyLogHolder.status.setImageResource(R.drawable.ic_check_tr)},
                {dailyLogHolder.status.setImageResource(R.drawable.ic_attention_tr)},
                {dailyLogHolder.status.setImageResource(R.drawable.ic_error_circle)},
                {dailyLogHolder.status.visibility = View.GONE}
            )
        }else{
            dailyLogHolder.status.visibility = View.GONE
        }

        if (exerciseList[position].imageUrl.isNotEmpty()) {
            dailyLogHolder.image.visibility = View.VISIBLE
            dailyLogHolder.image.load(exerciseList[position].imageUrl)
        } else {
            // INVISIBLE keeps the image's layout space, unlike GONE.
            dailyLogHolder.image.visibility = View.INVISIBLE
        }

        exerciseList[position].doWhenTrainingDayItemIs(
            {
                dailyLogHolder.textManual.visibility = View.GONE
                dailyLogHolder.textTitle.text = exerciseList[position].category
                dailyLogHolder.textDesc.text = exerciseList[position].name
                configureItemClick(exerciseList[position], dailyLogHolder.root)
            },
            {
                dailyLogHolder.textManual.visibility = View.GONE
                dailyLogHolder.textTitle.text = exerciseList[position].category
                dailyLogHolder.textDesc.text = exerciseList[position].name
            },
            {
                // Shows the manual label only when the item has no training id.
                dailyLogHolder.textManual.visibility =
                    if (exerciseList[position].trainingId.isNullOrEmpty()) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }

                dailyLogHolder.textTitle.text = exerciseList[position].name
                // Builds the text as duration, then a space and the points in parentheses, so a
                // duration text D and points text P give "D (P)".
                dailyLogHolder.textDesc.text = exerciseList[position]
                    .duration?.formatSecondsToMostSignificantResumed(context)
                    .toString()
                    .plus(" (")
                    .plus(exerciseList[position]
                        .points?.formatPoints(context)
                        .toString()
                    )
                    .plus(")")
                configureItemClick(exerciseList[position], dailyLogHolder.root)

            }
        )

    }

    /**
     * Binds the tap and long-press handlers for the current item, and the decision depends only on
     * the item's fields.
     */
    private fun configureItemClick(
        trainingDayItem: TrainingDayItem,
        root: View
    ) {
        // A tap is wired only when both trainingId and workoutId are non-empty and the mode is not
        // "rest".
        if (trainingDayItem.trainingId.isNullOrEmpty().not() && trainingDayItem.workoutId.isNullOrEmpty().not()
            && trainingDayItem.mode != "rest"
        ) {
            root.setOnClickListener {
                onItemClick(trainingDayItem)
            }
        }
        // A long press is wired only in "log" mode. Returning true consumes the event, so no tap
        // fires after it.
        if (trainingDayItem.mode == "log") {
            root.setOnLongClickListener {
                onItemLongClick(trainingDayItem)
                true
            }
        }
    }

    /**
     * Looks up each child view once when the holder is created, so binding can reuse the
     * references.
     */
    inner class ItemWeekDayLogHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textTitle: TextView = itemView.findViewById(R.id.textNameWeekDayLog)
        val textDesc: TextView = itemView.findViewById(R.id.textDescWeekDayLog)
        val textManual: TextView = itemView.findViewById(R.id.textManualWeekDayLog)
        val status: CircleImageView = itemView.findViewById(R.id.statusWeekDayLog)
        val image: ImageView = itemView.findViewById(R.id.imageWeekDayLog)
        val root: View = itemView.findViewById(R.id.rootWeekDayLog)
        val divider: View = itemView.findViewById(R.id.divider_horizontal)
    }

    fun updateItemClick(onItemClick: (TrainingDayItem) -> Unit) {
        this.onItemClick = onItemClick
    }

    fun updateItemLongClick(onItemLongClick: (TrainingDayItem) -> Unit) {
        this.onItemLongClick = onItemLongClick
    }

    /**
     * Copies the items into the owned list rather than keeping the caller's list. Since draggable
     * defaults to false, any call that leaves it out turns drag mode off.
     */
    fun updateList(exerciseList: List<TrainingDayItem>, draggable: Boolean = false) {
        this.draggable = draggable
        this.exerciseList.clear()
        this.exerciseList.addAll(exerciseList)
        notifyDataSetChanged()
    }

    fun removeItem(item: TrainingDayItem) {
        // indexOf finds the first element equal to the given item.
        val position = exerciseList.indexOf(item)
        exerciseList.removeAt(position)
        notifyItemRemoved(position)
    }
}
