/*
 * Shows exercise names in a RecyclerView list and reports row taps through onItemClick. The
 * adapter keeps one mutable list; updateExercisesList replaces its contents, triggers a full
 * rebind, then hands the list to an optional callback. Each row is inflated from one layout and
 * bound by position into the holder's title and root views.
 */
package br.com.qualerio.progress.presentation.view.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.Exercise

class SearchExercisesAdapter(
    val activity: Activity,
    var onItemClick: ((exercise: Exercise) -> Unit) = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    var exerciseList: MutableList<Exercise> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemExerciseSearchViewHolder(layoutInflater.inflate(R.layout.item_search_exercise_list, parent, false))
    }

    override fun getItemCount(): Int {
        return exerciseList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever returns
        // ItemExerciseSearchViewHolder, whatever the view type.
        val itemHolder = holder as ItemExerciseSearchViewHolder

        itemHolder.tvTitle.text = exerciseList[position].name
        itemHolder.layoutRoot.setOnClickListener {
            onItemClick(exerciseList[position])
        }
    }

    // Refills the existing list instance instead of swapping it, so earlier references to
    // exerciseList see the new items; afterUpdate receives that same list after the rebind
    // request.
    fun updateExercisesList(exercises: List<Exercise>, afterUpdate: (exercises: List<Exercise>) -> Unit = {}) {
        exerciseList.clear()
        exerciseList.addAll(exercises)
        notifyDataSetChanged()
        afterUpdate(exerciseList)
    }

    inner class ItemExerciseSearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView = itemView.findViewById(R.id.textViewItemExecise)
        var layoutRoot: View = itemView.findViewById(R.id.layoutSearchItem)
    }

}
