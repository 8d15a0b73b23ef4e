/*
 * Binds training library items to cards in a RecyclerView, with a title, description, image,
 * progress counter, completed mark and lock icon. updateTrainingsList replaces the adapter's list
 * contents and requests a full rebind. onBindViewHolder then derives each card's state from the
 * item at that position. Taps on the card image call onItemClick with that item. Lock visibility
 * also depends on AuthPreferences.isPremium, read at each bind.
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
import br.com.qualerio.progress.data.model.LibraryItem
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.util.extensions.load

class SearchTrainingsAdapter(
    activity: Activity,
    private val onItemClick: ((item: LibraryItem) -> Unit) = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    var trainingsList: MutableList<LibraryItem> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ItemHomeCollectionViewHolder(
            layoutInflater.inflate(R.layout.item_search_card_training, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return trainingsList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as ItemHomeCollectionViewHolder

        itemHolder.textTitle.text = trainingsList[position].name
        itemHolder.textDesc.text = trainingsList[position].text
        // Reset first because holders are recycled and an earlier bind may have left the completed
        // image visible.
        itemHolder.imageCompleted.visibility = View.GONE

        // There are three cases by workoutsCount. When it is null, the progress texts are hidden.
        // When it is 0 or 1, the counter is hidden and the completed image shows only for a count
        // of 1 with progress above 0. Larger counts show "progress/count", so progress 2 with
        // count 5 gives "2/5".
        if (trainingsList[position].workoutsCount != null) {
            if (trainingsList[position].workoutsCount == 0 || trainingsList[position].workoutsCount == 1) {
                if (trainingsList[position].workoutsCount == 1 && trainingsList[position].progress != null && trainingsList[position].progress!! > 0) {
                    itemHolder.textProgressLabel.visibility = View.GONE
                    itemHolder.textProgress.visibility = View.GONE
                    itemHolder.textProgress.text = "\u2714\ufe0e"
                    itemHolder.imageCompleted.visibility = View.VISIBLE
                } else {
                    itemHolder.textProgressLabel.visibility = View.GONE
                    itemHolder.textProgress.visibility = View.GONE
                    itemHolder.imageCompleted.visibility = View.GONE
                }
            } else {
                itemHolder.textProgressLabel.visibility = View.VISIBLE
                itemHolder.textProgress.visibility = View.VISIBLE
                itemHolder.textProgress.text = trainingsList[position].progress.toString() + "/" + trainingsList[position].workoutsCount.toString()
            }
        } else {
            itemHolder.textProgressLabel.visibility = View.GONE
            itemHolder.textProgress.visibility = View.GONE
            itemHolder.textProgressLabel.visibility = View.GONE
        }

        itemHolder.imageCard.load(trainingsList[position].imageUrl)

        // Only the image view takes the click, not the whole card.
        itemHolder.imageCard.setOnClickListener {
            onItemClick(trainingsList[position])
        }

        // The lock shows when the item is locked or flagged showLock, unless the user is premium.
        // For example, locked true with isPremium true hides it.
        itemHolder.lockImage.visibility = if ((trainingsList[position].locked || trainingsList[position].showLock) && !AuthPreferences.isPremium) View.VISIBLE else View.GONE
    }

    // Refills the existing list rather than replacing it, calls for a full refresh, then passes
    // the refreshed list to afterUpdate.
    fun updateTrainingsList(trainings: List<LibraryItem>, afterUpdate: (trainings: List<LibraryItem>) -> Unit = {}) {
        trainingsList.clear()
        trainingsList.addAll(trainings)
        notifyDataSetChanged()
        afterUpdate(trainingsList)
    }

    inner class ItemHomeCollectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textTitle: TextView = itemView.findViewById(R.id.textViewTitleCollectionCard)
        var textDesc: TextView = itemView.findViewById(R.id.textViewDescCollectionCard)
        var textProgress: TextView = itemView.findViewById(R.id.textViewProgressCollectionCard)
        var imageCard: ImageView = itemView.findViewById(R.id.imageViewCollectionCard)
        var textProgressLabel: TextView = itemView.findViewById(R.id.textViewProgressLabelCollectionCard)
        var lockImage: View = itemView.findViewById(R.id.lockImage)
        var imageCompleted: View = itemView.findViewById(R.id.imageCompleted)
    }
}
