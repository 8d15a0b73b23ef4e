/*
 * A horizontal pager that shows the centred page with its neighbours peeking in at the sides,
 * shrinking pages as they move away from the centre. It is its own page transformer, so each
 * scroll frame calls transformPage with every page's position. The margin set in init, or later
 * through setPageMargin, is used twice: as padding and inside the transformPage distance formula.
 */
package br.com.qualerio.progress.presentation.view.carousel

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import androidx.viewpager.widget.ViewPager

class HomeViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs), ViewPager.PageTransformer {

    private var mPageMargin: Int
    private var decay: Int = 5
    private var fadeFactor = 0.7f
    private var fadeEnabled = false

    init {

        // Turning off clipping lets the side pages draw into the padding, so they show next to the
        // centred page.
        clipChildren = false
        clipToPadding = false

        overScrollMode = View.OVER_SCROLL_NEVER
        setPageTransformer(false, this)

        // Keeps three pages on each side attached, so pages already scrolled out of view keep
        // their scale.
        offscreenPageLimit = 3

        val resources = context.resources
        mPageMargin = dp2px(resources, 40)

        setPadding(mPageMargin, 0, mPageMargin, 0)
    }

    override fun setPageMargin(marginPixels: Int) {
        mPageMargin = marginPixels
        // Unlike init, this pads the top and bottom as well as the sides.
        setPadding(mPageMargin, mPageMargin, mPageMargin, mPageMargin)
    }

    fun dp2px(resource: Resources, dp: Int): Int {
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resource.displayMetrics)
        return px.toInt()
    }

    override fun transformPage(page: View, position: Float) {

        // Distance of the page from the centered slot, used to shrink (and optionally fade) side pages
        val scaleFactor = Math.abs(position - (1 - (page.width + mPageMargin / 2.0f) / width))

        // With decay 5, a page 0.5 away from the centred slot is scaled to 1 - 0.5/5 = 0.9.
        page.scaleX = 1f - scaleFactor / decay
        page.scaleY = 1f - scaleFactor / decay
        if (fadeEnabled) {
            // Alpha never drops below fadeFactor, so pages more than 1.5 away all stay at 0.7.
            page.alpha = Math.max(fadeFactor, 1f - scaleFactor / decay)
        }
    }
}
