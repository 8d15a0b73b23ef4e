/*
 * Lists users who liked something, showing each name and avatar in an item_like row. The adapter
 * edits the mutable list it was given: setLikes clears it, copies in the new entries and notifies,
 * so the caller's list changes too. Tapping a row routes the activity to that user's profile.
 */
package br.com.qualerio.progress.presentation.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.requests.Likes
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.extensions.load

class LikesAdapter(
    val activity: BaseActivity,
    private var likesList: MutableList<Likes>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as LikesViewHolder).apply {
            this.textNameLike.text = likesList[position].userName
            this.imageAvatarLike.load(likesList[position].userImage)
            this.rootView.setOnClickListener {
                // Builds the route from the user's id, for example userId 42 routes to
                // "profile/42".
                Router.route(activity, "profile/${likesList[position].userId}")
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(R.layout.item_like,viewGroup,false)
        return LikesViewHolder(view)
    }

    fun setLikes(likes: List<Likes>) {
        // The list is cleared before copying, so passing this adapter's own list back in would
        // leave it empty.
        likesList.clear()
        likesList.addAll(likes)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = likesList.size

    inner class LikesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textNameLike = itemView.findViewById<TextView>(R.id.textLikeName)
        val imageAvatarLike = itemView.findViewById<ImageView>(R.id.imageLikeAvatar)
        val rootView = itemView.findViewById<View>(R.id.rootViewLike)
    }
}
