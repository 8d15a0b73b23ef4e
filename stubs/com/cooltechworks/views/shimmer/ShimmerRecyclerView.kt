// Stand-in for ShimmerRecyclerView: a RecyclerView that swaps in grey placeholder rows while loading and then restores the real adapter.
package com.cooltechworks.views.shimmer

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ShimmerRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    private var actualAdapter: RecyclerView.Adapter<*>? = null
    private val placeholderAdapter = PlaceholderAdapter()

    override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        if (adapter !== placeholderAdapter) actualAdapter = adapter
        super.setAdapter(adapter)
    }

    fun showShimmerAdapter() {
        adapter = placeholderAdapter
    }

    fun hideShimmerAdapter() {
        adapter = actualAdapter
    }

    /**
     * Rows are static light-grey boxes, 72dp tall with 8dp margins; the library draws a shimmering
     * demo layout set from XML attributes, which this stub never reads.
     */
    private class PlaceholderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = 10

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val dp = parent.resources.displayMetrics.density
            val row = View(parent.context).apply {
                layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (72 * dp).toInt())
                    .apply { setMargins((8 * dp).toInt(), (8 * dp).toInt(), (8 * dp).toInt(), 0) }
                setBackgroundColor(Color.LTGRAY)
            }
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }
}
