/*
 * Supplies ViewPager pages that each show one training day's image, using the same page-key scheme
 * as the header pager. instantiateItem adds the inflated root to the container and returns it, and
 * isViewFromObject and destroyItem cast that key back to ConstraintLayout. updateList replaces
 * dayItems and notifies the pager.
 */
package br.com.qualerio.progress.presentation.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.TrainingDayItem
import br.com.qualerio.progress.util.extensions.load

class TrainingPlanItemWeekAdapter(
    val context: Context
) : PagerAdapter() {

    private val layoutInflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val dayItems: MutableList<TrainingDayItem> = mutableListOf()

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object` as ConstraintLayout
    }

    override fun getCount(): Int {
        return dayItems.size
    }

    fun updateList(list: List<TrainingDayItem>) {
        dayItems.clear()
        dayItems.addAll(list)
        // With PagerAdapter's default getItemPosition, pages that are already built are kept as
        // they are, and the new list mainly changes the page count.
        notifyDataSetChanged()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view: View = layoutInflater.inflate(R.layout.item_view_pager_header, container, false)
        val imageView = view.findViewById<ImageView>(R.id.imageViewPagerHeader)
        // The image is loaded for every day, with no check for an empty URL.
        imageView.load(dayItems[position].imageUrl)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as ConstraintLayout)
    }
}
