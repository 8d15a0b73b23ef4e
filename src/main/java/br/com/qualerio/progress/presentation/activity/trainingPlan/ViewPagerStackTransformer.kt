/*
 * Stacks ViewPager pages: the page on the left is left untouched, while the current page and pages
 * to its right are shrunk, lifted and drawn at the current page's spot.
 */
package br.com.qualerio.progress.presentation.activity.trainingPlan

import android.view.View
import androidx.viewpager.widget.ViewPager

class ViewPagerStackTransformer() : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {

        if (position < 0) {
            // Don't do anything, it's the page to the left
        } else {
            // Counteract the default

            page.scaleX = 1f - (scaleBy * position)
            page.scaleY = 0.9f
            // Cancels the pager's sideways offset, so page 1 sits at the current spot and is
            // raised 30 px.
            page.translationX = -page.width * position
            page.translationY = -30f * position
        }
    }

    companion object {
        private const val scaleBy = .05f
    }
}
