/*
 * Binds training weeks to WeekItemCardView cards in a RecyclerView and supports reordering them by
 * drag. updateList sets the list and the draggable mode together. onBindViewHolder passes each
 * week and the click callbacks to its card and sets the card's locked, active and draggable state.
 * During a drag, setIsDragging marks the pressed card, and swapItems exchanges the day lists of
 * two weeks and reports the move.
 */
package br.com.qualerio.progress.presentation.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.TrainingDayItem
import br.com.qualerio.progress.data.model.TrainingWeekItem
import br.com.qualerio.progress.presentation.view.card.WeekItemCardView

class TrainingPlanWeekAdapter(
    val context: Context,
    var onItemClick: (item: TrainingDayItem) -> Unit = {},
    var onItemLongClick: ((item: TrainingDayItem, view: WeekItemCardView) -> Unit)? = null,
    var showTodayButton: Boolean = true
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val layoutInflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val items: MutableList<TrainingWeekItem> = mutableListOf()
    // Set only through updateList, so a change of drag mode always comes with a rebind of every
    // card.
    private var draggable = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(R.layout.item_card_week, parent, false)
        return TrainingPlanWeekViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val card = (holder as TrainingPlanWeekViewHolder).card
        val item = items[position]
        card.initialize(item, onItemClick, onItemLongClick, showTodayButton)

        card.setActive(false)

        card.setLocked(item.locked)

        // Outside drag mode, only the current week and the ones after it are active, worked out
        // from the items up to this position, whatever order the cards are bound in.
        if(!draggable)
        {
            // Example: if the week at index 2 is today, indexes 0 and 1 find no today week and
            // stay inactive, while indexes 2 and 4 find it and become active.
            card.setActive(items.take(position + 1).any { it.isToday })
        } else {
            card.setActive(true)
        }
        card.setDraggable(draggable)
    }

    fun updateList(trainingWeekItems: List<TrainingWeekItem>, draggable: Boolean = false) {
        this.draggable = draggable
        items.clear()
        items.addAll(trainingWeekItems)
        notifyDataSetChanged()
    }

    fun swapItems(holder: RecyclerView.ViewHolder, fromPosition: Int, toPosition: Int) {
        // Only the weekItems day lists trade places; each week entry, with its locked and today
        // flags, stays at its position.
        var list = items[toPosition].weekItems
        items[toPosition].weekItems = items[fromPosition].weekItems
        items[fromPosition].weekItems = list

        notifyItemMoved(fromPosition, toPosition)
    }

    // viewHolder must be a non-null TrainingPlanWeekViewHolder, or the cast fails.
    fun setIsDragging(viewHolder: RecyclerView.ViewHolder?) {
        (viewHolder as TrainingPlanWeekViewHolder).card.setPressing()
    }

    fun removeDayItem(item: TrainingDayItem) {
        TODO("not implemented")
    }

    inner class TrainingPlanWeekViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card = itemView.findViewById<WeekItemCardView>(R.id.cardWeekItem)
    }
}
