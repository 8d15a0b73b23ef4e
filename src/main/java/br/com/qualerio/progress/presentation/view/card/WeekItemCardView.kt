/*
 * Draws a day card that shows a day's name, number and month and lists that day's training items
 * in a nested RecyclerView through WeekItemCardAdapter. The layout is inflated and the XML
 * attributes are applied in init, and initialize must then supply a TrainingWeekItem before
 * setDraggable can refresh the list. The state is kept in the views themselves: the root
 * background marks today or pressed, an overlay marks inactive, and separate views show the lock
 * and the drag handle. The getters read those visibilities back.
 */
package br.com.qualerio.progress.presentation.view.card

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.TrainingDayItem
import br.com.qualerio.progress.data.model.TrainingWeekItem
import br.com.qualerio.progress.presentation.view.adapter.WeekItemCardAdapter

class WeekItemCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val adapter: WeekItemCardAdapter

    private val rootView: ConstraintLayout
    private val textWeekDayName: TextView
    private val textWeekDayNumber: TextView
    private val textWeekMonth: TextView
    private val recyclerDayItems: RecyclerView
    private val dragButton: View
    private val inactiveView: View
    private val lockView: View

    private lateinit var weekItem: TrainingWeekItem

    /**
     * setDraggable reads this to decide whether to swap the today background for the plain one
     * while dragging.
     */
    private var isToday = true

    private var showTodayButton = true

    init {
        inflate(context, R.layout.card_week_item_view, this)

        rootView = findViewById(R.id.rootWeekItem)
        textWeekDayName = findViewById(R.id.textDayNameWeekItem)
        textWeekDayNumber = findViewById(R.id.textDayNumberWeekItem)
        textWeekMonth = findViewById(R.id.textMonthWeekItem)
        recyclerDayItems = findViewById(R.id.recyclerWeekItem)
        dragButton = findViewById(R.id.buttonDragWeekItem)
        inactiveView = findViewById(R.id.viewInactive)
        lockView = findViewById(R.id.imageLockCard)

        // These setters run before the adapter is assigned. setDraggable reaches the adapter only
        // once weekItem is set, which cannot happen during init.
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.WeekItemCardView)
        attributes?.run {
            setIsToday(getBoolean(R.styleable.WeekItemCardView_cardActive, true))
            setActive(getBoolean(R.styleable.WeekItemCardView_cardActive, true))
            setDraggable(getBoolean(R.styleable.WeekItemCardView_cardDraggable, false))
        }
        // The TypedArray is recycled as soon as the values have been read, as Android requires.
        attributes.recycle()

        adapter = WeekItemCardAdapter(context)
        recyclerDayItems.adapter = adapter
        recyclerDayItems.layoutManager = LinearLayoutManager(context)
    }

    fun initialize(
        item: TrainingWeekItem,
        onItemClick: (TrainingDayItem) -> Unit = {},
        onItemLongClick: ((TrainingDayItem, WeekItemCardView) -> Unit)? = null,
        showTodayButton: Boolean = true
    ) {
        this.showTodayButton = showTodayButton
        weekItem = item

        if (::weekItem.isInitialized) {
            // The adapter receives a fresh copy, not the item's own list.
            adapter.updateList(weekItem.weekItems.toMutableList())
            adapter.updateItemClick(onItemClick)
            // The callback is wrapped so it also receives this card. A null onItemLongClick makes
            // long clicks do nothing.
            adapter.updateItemLongClick { onItemLongClick?.invoke(it, this) }

            textWeekDayName.text = item.weekday
            textWeekDayNumber.text = item.day.toString()
            textWeekMonth.text = item.month

            // This replaces any earlier pressed or drag background with the one matching the item.
            setIsToday(item.isToday)
        }
    }

    fun setPressing() {
        // The pressed background stays until setIsToday is called again.
        rootView.background = ContextCompat.getDrawable(context, R.drawable.shape_day_item_pressed)
    }

    fun setIsToday(isToday: Boolean) {
        this.isToday = isToday

        if (isToday)
            rootView.background = ContextCompat.getDrawable(context, R.drawable.shape_day_item_today)
        else
            rootView.background = ContextCompat.getDrawable(context, R.drawable.shape_day_item)
    }

    fun setActive(active: Boolean) {
        inactiveView.visibility = if (active) View.GONE else View.VISIBLE
    }

    /**
     * A card counts as active whenever the overlay is not VISIBLE, so INVISIBLE also counts as
     * active.
     */
    fun getActive() = inactiveView.visibility != View.VISIBLE

    fun setLocked(locked: Boolean) {
        if (locked) {
            // Locking also marks the card inactive. Unlocking only hides the lock and leaves the
            // inactive overlay as it was.
            setActive(false)
            lockView.visibility = View.VISIBLE
        } else {
            lockView.visibility = View.GONE
        }
    }

    fun getDraggable() = dragButton.visibility == View.VISIBLE

    fun setDraggable(draggable: Boolean) {

        dragButton.visibility = if (draggable) View.VISIBLE else View.GONE
        // Showing the drag handle hides the lock, but hiding the handle does not bring the lock
        // back.
        if (draggable) lockView.visibility = View.GONE

        if (::weekItem.isInitialized) {

            // While dragging, today's highlight is replaced with the plain background. setIsToday
            // also stores the new value in isToday.
            if (isToday) {
                setIsToday(!draggable)
            }

            // The draggable flag goes to the adapter together with a fresh copy of the day items.
            adapter.updateList(weekItem.weekItems.toMutableList(), draggable)
        }
    }

    fun removeItem(item: TrainingDayItem) {
        // This delegates to the adapter, and weekItem itself is left unchanged.
        adapter.removeItem(item)
    }
}
