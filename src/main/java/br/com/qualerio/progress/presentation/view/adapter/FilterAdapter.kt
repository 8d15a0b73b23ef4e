/*
 * Shows a list of Filter models as RecyclerView rows and writes the user's picks back into those
 * same Filter objects. Each filter's type decides whether it becomes a date row or a row of option
 * buttons. Binding fills the row and attaches click listeners that change the filter's option
 * values or its textPreFill. The filters list is shared state: setting filterList replaces its
 * contents and rebinds every row, and reading filterList returns that same list, so callers see
 * all selections made so far.
 */
package br.com.qualerio.progress.presentation.view.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import br.com.qualerio.progress.R
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.Filter
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import br.com.qualerio.progress.util.valuespicker.getDateFormatted
import br.com.qualerio.progress.util.valuespicker.stringToCalendar
import com.afollestad.materialdialogs.datetime.datePicker
import com.google.android.flexbox.FlexboxLayout
import timber.log.Timber
import java.util.Calendar

/**
 * The activity is the context for inflating layouts, resolving drawables and colors, and opening
 * the date dialog.
 */
class FilterAdapter(
    private val filters: MutableList<Filter> = mutableListOf(),
    private val activity: Activity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One inflater serves both the row layouts and every option button.
     */
    private val layoutInflater =
        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getItemViewType(position: Int): Int {
        // The value returned here comes back as viewType in onCreateViewHolder and as
        // holder.itemViewType in onBindViewHolder, so one mapping picks both the layout and the
        // binding branch.
        return filters[position].typeToInt()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only the date type gets DateFilterViewHolder; every other type, single and multi choice
        // alike, gets MultiChoiceFilterViewHolder, which is why the casts below hold.
        return if (viewType == Filter.TYPE_DATE_INT) {
            val view = layoutInflater.inflate(
                R.layout.item_filter_date,
                parent,
                false
            )

            DateFilterViewHolder(view)
        } else {
            val view = layoutInflater.inflate(
                R.layout.item_filter_multi_choises,
                parent,
                false
            )
            MultiChoiceFilterViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val filter = filters[position]

        when (holder.itemViewType) {
            Filter.TYPE_SINGLE_CHOICE_INT -> {
                val viewHolder = holder as MultiChoiceFilterViewHolder
                viewHolder.txtFilterName.text = filter.label
                if (filter.description.isNullOrEmpty().not()) {
                    viewHolder.txtFilterDescription.text = filter.description
                    viewHolder.txtFilterDescription.visibility = View.VISIBLE
                } else {
                    viewHolder.txtFilterDescription.visibility = View.GONE
                }

                // Recycled holders still carry buttons from their last binding, so without this
                // buttons from an earlier filter would pile up in the row.
                viewHolder.flowChoices.removeAllViews()
                // Buttons are collected in the same order as options, so a button's index in views
                // matches its option's index.
                val views = mutableListOf<Button>()
                filter.options?.forEachIndexed { index, item ->
                    val filterButtonView = layoutInflater.inflate(R.layout.button_filter_option, null)
                    val buttonFilter = filterButtonView.findViewById<Button>(R.id.buttonFilter)
                    views.add(buttonFilter)
                    buttonFilter.text = item.label
                    changeMultiChoiceItem(filter.options!![index].value, buttonFilter)
                    // Single-choice click: every button and option value is reset first, then only
                    // the clicked one is set true. Example: options A, B, C with B true; clicking
                    // C clears all three, then sets C, leaving C the only selected option.
                    buttonFilter.setOnClickListener {
                        views.forEachIndexed { indexButton, button ->
                            changeMultiChoiceItem(false, button)
                            filter.options!![indexButton].value = false
                        }
                        filter.options!![index].value = true
                        changeMultiChoiceItem(true, it as Button)
                        // Logs the whole filter list under the FILTER tag after each selection.
                        Timber.tag("FILTER").d(filters.toString())
                    }
                    viewHolder.flowChoices.addView(filterButtonView)
                }
            }
            Filter.TYPE_MULTI_CHOICE_INT -> {
                val viewHolder = holder as MultiChoiceFilterViewHolder
                viewHolder.txtFilterName.text = filter.label
                if (filter.description.isNullOrEmpty().not()) {
                    viewHolder.txtFilterDescription.text = filter.description
                    viewHolder.txtFilterDescription.visibility = View.VISIBLE
                } else {
                    viewHolder.txtFilterDescription.visibility = View.GONE
                }

                viewHolder.flowChoices.removeAllViews()
                filter.options?.forEachIndexed { index, item ->
                    val filterButtonView = layoutInflater.inflate(R.layout.button_filter_option, null)
                    val buttonFilter = filterButtonView.findViewById<Button>(R.id.buttonFilter)
                    // Each button keeps its own selected flag, seeded from the model and flipped
                    // on every click. Example: an option that starts true becomes false on the
                    // first click and true again on the second. Other options are not touched.
                    var selected = filters[position].options!![index].value
                    buttonFilter.text = item.label
                    changeMultiChoiceItem(selected, buttonFilter)
                    buttonFilter.setOnClickListener {
                        selected = !selected
                        // Writes through the position captured when the row was bound.
                        filters[position].options!![index].value = selected
                        changeMultiChoiceItem(selected, it as Button)
                    }
                    viewHolder.flowChoices.addView(filterButtonView)
                }
            }
            Filter.TYPE_DATE_INT -> {
                val viewHolder = holder as DateFilterViewHolder
                viewHolder.txtDateName.text = filter.label
                // textPreFill holds the date text that is shown and later replaced by the picked
                // date.
                viewHolder.txtDateValue.text = filter.textPreFill
                if (filter.description.isNullOrEmpty().not()) {
                    viewHolder.txtDateDescription.text = filter.description
                    viewHolder.txtDateDescription.visibility = View.VISIBLE
                } else {
                    viewHolder.txtDateDescription.visibility = View.GONE
                }
                viewHolder.txtDateValue.setOnClickListener {
                    // The picker opens only when textPreFill is non-null; otherwise the tap does
                    // nothing.
                    filter.textPreFill?.let { preFill ->
                        SafeMaterialDialog(activity)?.let {
                            // minDate is the current time, so past dates cannot be picked; the
                            // dialog opens on the date parsed from the current text.
                            it.datePicker(
                                minDate = Calendar.getInstance(),
                                currentDate = stringToCalendar(preFill, true)
                            ) { dialog, datetime ->
                                run {
                                    // This analytics event fires on each confirmed pick.
                                    Analytics.customEvent("plan_edit_plan_change_start_date")

                                    val dateStringified = getDateFormatted(datetime)
                                    // The picked date is written to the model as well as the
                                    // label, so filterList reports it.
                                    filters[position].textPreFill = dateStringified
                                    viewHolder.txtDateValue.text = dateStringified
                                    dialog.dismiss()
                                }
                            }.show()
                        }
                    }
                }
            }
        }
    }

    /**
     * The count follows the shared list, so it changes whenever filterList is set.
     */
    override fun getItemCount() = filters.size

    /**
     * Each holder looks up its views once, and every later binding reuses them.
     */
    inner class MultiChoiceFilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var txtFilterName: TextView = itemView.findViewById(R.id.textViewFilterName)
        var txtFilterDescription: TextView = itemView.findViewById(R.id.textChoiceDescription)
        var flowChoices: FlexboxLayout = itemView.findViewById(R.id.flowLayoutFilter)
    }

    inner class DateFilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var txtDateName: TextView = itemView.findViewById(R.id.textDateLabel)
        var txtDateDescription: TextView = itemView.findViewById(R.id.textDateDescription)
        var txtDateValue: TextView = itemView.findViewById(R.id.textDateValue)
    }

    /**
     * The getter hands out the backing mutable list itself, not a copy.
     */
    var filterList: List<Filter>
        get() = this.filters
        set(filters) {
            // The incoming items are copied into the existing list, and notifyDataSetChanged then
            // rebinds every row.
            this.filters.clear()
            this.filters.addAll(filters)
            notifyDataSetChanged()
        }

    /**
     * A null view is ignored. Both text colors come from the same resource, so only the background
     * marks the selected state.
     */
    fun changeMultiChoiceItem(selected: Boolean, view: Button?) {
        val selectedViewBackground = ContextCompat.getDrawable(
            activity, R.drawable.shape_numee_button_filter_option_pressed
        )
        val unSelectedViewBackground = ContextCompat.getDrawable(
            activity, R.drawable.shape_numee_button_filter_option
        )
        val textViewSelected = ContextCompat.getColor(activity, R.color.my_accent)
        val textViewUnselected = ContextCompat.getColor(activity, R.color.my_accent)

        if (selected) {
            view?.background = selectedViewBackground
            view?.setTextColor(textViewSelected)
        } else {
            view?.background = unSelectedViewBackground
            view?.setTextColor(textViewUnselected)
        }
    }
}
