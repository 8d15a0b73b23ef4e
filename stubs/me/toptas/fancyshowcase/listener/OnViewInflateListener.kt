// Stand-in for FancyShowCaseView's inflate listener: gets the inflated custom view of a show case.
package me.toptas.fancyshowcase.listener

import android.view.View

interface OnViewInflateListener {
    fun onViewInflated(view: View)
}
