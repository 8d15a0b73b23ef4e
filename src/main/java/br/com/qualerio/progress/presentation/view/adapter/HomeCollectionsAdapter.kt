/*
 * Shows LibraryItem entries as training cards, each with a title, text, image, progress indicator
 * and optional lock. Binding picks one of three progress states from workoutsCount and progress.
 * It decides the lock from the item's flags together with AuthPreferences.isPremium. A tap on the
 * card image hands the item to the caller's onClickHandler. collection is a public var, so a
 * caller that replaces it must notify the adapter itself.
 */
package br.com.qualerio.progress.presentation.view.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.LibraryItem
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.util.extensions.load

class HomeCollectionsAdapter(
    val activity: Activity,
    var collection: List<LibraryItem>,
    var onClickHandler: (LibraryItem) -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(R.layout.item_card_training,viewGroup,false)
        return ItemHomeCollectionViewHolder(view)

    }

    override fun getItemCount(): Int = collection.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ItemHomeCollectionViewHolder).textTitle.text = collection[position].name
        holder.textDesc.text = collection[position].text

        // Holders are recycled, so the completed image is reset first and cannot keep VISIBLE from
        // the item it showed before.
        holder.imageCompleted.visibility = GONE

        // Items with an unknown, zero or single workout count never show the numeric counter or
        // its label.
        if (collection[position].workoutsCount == null || collection[position].workoutsCount == 0 || collection[position].workoutsCount == 1) {
            // A single-workout item with progress above zero counts as finished and shows the
            // completed image. For example, workoutsCount 1 and progress 1 gives the check image,
            // while progress 0 hides everything.
            if (collection[position].workoutsCount == 1 && collection[position].progress != null && collection[position].progress!! > 0) {
                holder.textProgressLabel.visibility = GONE
                holder.textProgress.visibility = GONE
                holder.textProgress.text = "✔\uFE0E"
                holder.imageCompleted.visibility = VISIBLE
            } else {
                holder.textProgressLabel.visibility = GONE
                holder.textProgress.visibility = GONE
                holder.imageCompleted.visibility = GONE
            }
        } else {
            holder.textProgressLabel.visibility = VISIBLE
            holder.textProgress.visibility = VISIBLE
            // Multi-workout items show progress over total, for example progress 2 and
            // workoutsCount 5 reads "2/5".
            holder.textProgress.text = "${collection[position].progress}/${collection[position].workoutsCount}"
        }

        holder.imageCard.load(collection[position].imageUrl)
        holder.imageCard.setOnClickListener {
            // The listener reads the collection at the position captured when the card was bound,
            // not the holder's current position.
            onClickHandler(collection[position])
        }

        // The lock appears only when the item is locked or flagged showLock and the user is not
        // premium. Premium users never see it.
        holder.lockImage.visibility =
            if (collection[position].locked || collection[position].showLock) {
                if (AuthPreferences.isPremium) {
                    GONE
                } else {
                    VISIBLE
                }
            } else {
                GONE
            }

    }

    inner class ItemHomeCollectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textTitle : TextView = itemView.findViewById(R.id.textViewTitleCollectionCard)
        var textDesc : TextView = itemView.findViewById(R.id.textViewDescCollectionCard)
        var textProgress : TextView = itemView.findViewById(R.id.textViewProgressCollectionCard)
        var imageCard : ImageView = itemView.findViewById(R.id.imageViewCollectionCard)
        var textProgressLabel : TextView = itemView.findViewById(R.id.textViewProgressLabelCollectionCard)
        var lockImage: View = itemView.findViewById(R.id.lockImage)
        val imageCompleted: View = itemView.findViewById(R.id.imageCompleted)
    }
}
