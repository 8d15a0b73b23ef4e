/*
 * Reports app bar collapse and expand, converts between dp and pixels, and enables or disables a
 * whole view tree.
 */
package br.com.qualerio.progress.util.extensions

import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import com.google.android.material.appbar.AppBarLayout

internal fun AppBarLayout.setOnStateChangeListener(
    onCollapse: (AppBarLayout) -> Unit,
    onExpand: (AppBarLayout) -> Unit
) {
    // This runs on every offset change, so the callbacks fire repeatedly. Collapse is reported
    // only when the scrolled distance equals totalScrollRange exactly.
    this.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
        when (Math.abs(verticalOffset) - appBarLayout.totalScrollRange) {
            0 -> onCollapse(this)
            else -> onExpand(this)
        }


    })
}

/**
 * Scales by densityDpi / 160, so 16 dp at 480 dpi gives 48 px. The result is truncated, and a null
 * context returns the input unchanged.
 */
fun convertDpToPixel(dp: Int, context: Context?): Int {
    return context?.resources?.displayMetrics?.let { metrics ->
        (dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toInt()
    } ?: dp
}

fun convertPixelsToDp(px: Int, context: Context?): Int {
    return context?.resources?.displayMetrics?.let { metrics ->
        (px / (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toInt()
    } ?: px
}

/**
 * Recurses so that every nested descendant gets the same enabled state.
 */
fun View.enableDisableView(enabled: Boolean) {
    isEnabled = enabled
    if (this is ViewGroup) {
        for (idx in 0 until childCount) {
            getChildAt(idx).enableDisableView(enabled)
        }
    }
}
