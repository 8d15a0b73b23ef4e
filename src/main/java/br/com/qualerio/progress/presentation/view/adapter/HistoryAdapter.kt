/*
 * Binds a list of Log records to rows inflated from item_history, one row per record. The owning
 * HistoryFragment supplies the activity used to get the inflater. setListForAdapter only swaps the
 * list reference and sends no change notification, so the caller must refresh the RecyclerView
 * afterwards.
 */
package br.com.qualerio.progress.presentation.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.Log
import br.com.qualerio.progress.presentation.fragments.HistoryFragment

class HistoryAdapter(fragmentContainer: HistoryFragment) :
    RecyclerView.Adapter<HistoryAdapter.LogViewHolder>() {

    /**
     * The inflater is fetched from the fragment's activity at construction, so the adapter must be
     * created while the fragment is attached to an activity.
     */
    val layoutInflater =
        fragmentContainer.activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    val fragment: HistoryFragment = fragmentContainer

    var historyList: List<Log> = ArrayList()

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): LogViewHolder {
        val view = layoutInflater.inflate(R.layout.item_history, viewGroup, false)
        return LogViewHolder(view)
    }

    override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
        val log = historyList[position]

        holder.exercise.text = log.exercise
        // Durations and points get fixed suffixes, for example duration 30 shows "30 minutes" and
        // points 5 shows "5 pts".
        holder.duration.text = "${log.duration} minutes"
        holder.points.text = "${log.points} pts"
        holder.date.text = log.timestamp
        holder.source.text = log.source
    }

    override fun getItemCount() = historyList.size

    fun setListForAdapter(list: List<Log>) {
        historyList = list
    }

    /**
     * Looks up the five TextViews once per holder, so binding only assigns text and repeats no
     * view searches.
     */
    inner class LogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var exercise: TextView = itemView.findViewById(R.id.exerciseTxt)
        var duration: TextView = itemView.findViewById(R.id.durationTxt)
        var points: TextView = itemView.findViewById(R.id.pointsTxt)
        var date: TextView = itemView.findViewById(R.id.dateTxt)
        var source: TextView = itemView.findViewById(R.id.sourceTxt)
    }
}
