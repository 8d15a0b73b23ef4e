/*
 * A RecyclerView adapter that shows badges as item_reward rows, each with the badge's title and
 * its image loaded from imageUrl. It owns a private list that setBadgesList replaces before a full
 * redraw. badgesList exposes that same list. Tapping a badge image opens a popup built from that
 * badge.
 */
package br.com.qualerio.progress.presentation.view.adapter

import android.app.Activity
import android.app.Service
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.Badge
import br.com.qualerio.progress.util.PopupManager
import br.com.qualerio.progress.util.extensions.load

class ProfileRewardsAdapter(val activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val badges: MutableList<Badge> = ArrayList()
    private val layoutInflater: LayoutInflater = activity.getSystemService(Service.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(R.layout.item_reward, viewGroup, false)
        return BadgeViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val badgeViewHolder = holder as BadgeViewHolder
        badgeViewHolder.tvName.text = badges[position].title
        badgeViewHolder.ivBadge.load(badges[position].imageUrl, R.drawable.badge)
        // A new listener replaces the old one on every bind. It reads badges[position] when
        // tapped, so the popup uses whatever the list holds at that index at the time of the tap.
        badgeViewHolder.ivBadge.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                PopupManager.showPopUp(activity, badges[position].toPopup())
            }
        })
    }

    /**
     * Returns the adapter's own mutable list rather than a copy, so outside edits change the data
     * without notifying the adapter.
     */
    val badgesList get() = badges

    override fun getItemCount(): Int {
        return badges.size
    }

    /**
     * If the list passed in is badgesList itself, clear() empties it first and the adapter ends up
     * showing nothing.
     */
    fun setBadgesList(badges: List<Badge>) {
        this.badges.clear()
        this.badges.addAll(badges)
        notifyDataSetChanged()
    }

    inner class BadgeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvName: TextView
        var ivBadge: ImageView

        init {
            tvName = view.findViewById(R.id.textViewBadgeName)
            ivBadge = view.findViewById(R.id.imageViewBadge)
        }
    }
}
