/*
 * Shows a list of strings as checkable chips in a RecyclerView and tracks which ones are checked.
 * updateTagList replaces the tags and clears the selection, and onBindViewHolder hands each row to
 * bindItem. Each chip's checked listener edits selectedTags and reports the whole selection
 * through onItemClick. Because bindItem restores each chip's state from selectedTags, a selection
 * survives chip recycling.
 */
package br.com.qualerio.progress.presentation.view.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.recyclerview.widget.RecyclerView
import br.com.qualerio.progress.R
import com.google.android.material.chip.Chip

class TagsChipAdapter(
    activity: Activity,
    private val onItemClick: (itemsSelected: MutableList<String>) -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val layoutInflater: LayoutInflater =
        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val tags: MutableList<String> = mutableListOf()
    // Holds tag texts, not positions, so a checked tag is matched by its text when its chip is
    // bound again.
    private val selectedTags: MutableList<String> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(R.layout.item_tag_chip, parent, false)
        return ItemTagViewHolder(view)
    }

    override fun getItemCount(): Int {
        return tags.size
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        bindItem(position, holder as ItemTagViewHolder)
    }

    private fun bindItem(
        position: Int,
        viewHolder: ItemTagViewHolder
    ) {
        val tagText = tags[position]
        viewHolder.tag.text = tagText
        // A reused chip shows this tag's own state; the old listener is dropped first so it is
        // not told.
        viewHolder.tag.setOnCheckedChangeListener(null)
        viewHolder.tag.isChecked = selectedTags.contains(tagText)
        viewHolder.tag.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            if(buttonView.isChecked) {
                selectedTags.add(tagText)
            } else {
                selectedTags.remove(tagText)
            }
            // The callback receives this adapter's own selectedTags list, so it also sees later
            // changes to the selection.
            onItemClick(selectedTags)
        }
    }

    inner class ItemTagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tag: Chip = itemView.findViewById(R.id.tagChipÍtem)
    }

    fun updateTagList(tags: List<String>) {
        this.tags.clear()
        // Clearing the selection here means a new tag list always starts with no chip checked.
        this.selectedTags.clear()
        this.tags.addAll(tags)
        notifyDataSetChanged()
    }
}
