/*
 * Supplies ViewPager pages that each show one training day's image. updateList replaces dayItems
 * and notifies the pager. instantiateItem inflates a page for a position, adds it to the container
 * and returns the view itself as the page key, which isViewFromObject and destroyItem then cast
 * back.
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

class TrainingHeaderPagerAdapter(val context: Context) : PagerAdapter() {

    private val layoutInflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val dayItems: MutableList<TrainingDayItem> = mutableListOf()
    private var container: ViewGroup? = null

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The page key is the inflated root view, so the layout root must be a ConstraintLayout or
        // this cast fails.
        return view == `object` as ConstraintLayout
    }

    override fun getCount(): Int {
        return dayItems.size
    }

    fun updateList(list: List<TrainingDayItem>) {
        dayItems.clear()
        dayItems.addAll(list)
        notifyDataSetChanged()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view: View = layoutInflater.inflate(R.layout.item_view_pager_header, container, false)
        val imageView = view.findViewById<ImageView>(R.id.imageViewPagerHeader)

        if(dayItems[position].imageUrl.isNotEmpty()) {
            imageView.visibility = View.VISIBLE
            imageView.load(dayItems[position].imageUrl)
        } else {
            // INVISIBLE keeps the image's space in the layout for a day without an image URL.
            imageView.visibility = View.INVISIBLE
        }

        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as ConstraintLayout)
    }

    override fun getItemPosition(`object`: Any): Int {
        // Reporting every page as gone makes the pager rebuild all pages after updateList, so new
        // images are shown.
        return POSITION_NONE
    }
}
