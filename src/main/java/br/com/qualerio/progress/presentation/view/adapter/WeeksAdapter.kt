/*
 * Shows weeks in a RecyclerView, one item_week row per Week with avatar, title, earned points,
 * goal and a progress bar. Data arrives only through the weeksList setter, which replaces the
 * backing list and rebinds every row. onCreateViewHolder inflates rows with the inflater taken
 * from the fragment's activity, and onBindViewHolder fills each WeeksViewHolder by position.
 * Tapping a row serializes its Week into a bundle and hands it to Router under "chat".
 */
package br.com.qualerio.progress.presentation.view.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.Week
import br.com.qualerio.progress.data.model.requests.LoginMessageRequest
import br.com.qualerio.progress.presentation.fragments.WeeksFragment
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.extensions.load

class WeeksAdapter(
    val fragment: WeeksFragment
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var chat: LoginMessageRequest? = null
    /**
     * Taken from the fragment's activity when the adapter is built, so the fragment must already
     * have an activity; with none, the cast of null to LayoutInflater throws.
     */
    private val layoutInflater: LayoutInflater = (fragment.activity?.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE
    ) as LayoutInflater)
    private val weeks = mutableListOf<Week>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The parent is passed for layout params, but attachToRoot is false because RecyclerView
        // attaches the row itself.
        val view = layoutInflater.inflate(R.layout.item_week, parent, false)
        return WeeksViewHolder(
            view
        )
    }

    override fun getItemCount(): Int {
        return weeks.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        (holder as WeeksViewHolder).apply {
            ivAvatar.load(
                weeks[position].imageUrl, R.drawable.wkt_bot_chat
            )

            // Percentage of the goal reached, capped at 100
            progressBar.progress =
                if ((weeks[position].points.times(100) / weeks[position].goal) <= 100)
                    (weeks[position].points.times(100) / weeks[position].goal)
                else 100

            tvTitle.text = weeks[position].title
            tvEarnedPts.text = weeks[position].points.toString()
            tvGoal.text = weeks[position].goal.toString()

            // Each bind replaces the listener on a recycled row, and the lambda keeps the position
            // from this bind.
            itemWeek.setOnClickListener {
                val bundle = Bundle()
                // putSerializable needs Week to implement Serializable.
                bundle.putSerializable("weekSerial", weeks[position])
                Router.route(fragment.activity, "chat", bundle)
            }
        }
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list are
     * not shown. Every row is then rebound. Example for the progress bar: 30 points against a goal
     * of 120 gives 25. Reading returns the internal list itself, so it reflects later writes.
     */
    var weeksList: List<Week>
        get() = this.weeks
        set(weeks) {
            this.weeks.clear()
            this.weeks.addAll(weeks)
            notifyDataSetChanged()
        }


    inner class WeeksViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView = itemView.findViewById(R.id.textViewTitle)
        var tvEarnedPts: TextView = itemView.findViewById(R.id.textViewEarnedPts)
        var tvGoal: TextView = itemView.findViewById(R.id.textViewRemainingPoints)
        var ivAvatar: ImageView = itemView.findViewById(R.id.circleImageAvatar)
        var progressBar: ProgressBar = itemView.findViewById(R.id.progressBarPts)
        /**
         * Root of the row, which receives the click listener.
         */
        var itemWeek: View = itemView.findViewById(R.id.itemWeek)
    }
}
