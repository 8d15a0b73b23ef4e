// Stand-in for FancyShowCaseView: a dimmed overlay over the activity that outlines the focused view and shows the custom layout.
package me.toptas.fancyshowcase

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import me.toptas.fancyshowcase.listener.OnViewInflateListener

class FancyShowCaseView private constructor(
    private val activity: Activity,
    private val focusView: View?,
    private val layoutRes: Int,
    private val inflateListener: OnViewInflateListener?,
    private val closeOnTouch: Boolean
) : FrameLayout(activity) {

    /** Set by the queue, to show the next view once this one closes. */
    internal var onClosed: (() -> Unit)? = null

    private val outline = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4 * resources.displayMetrics.density
    }

    fun show() {
        setBackgroundColor(0xB3000000.toInt())
        if (layoutRes != 0) {
            val custom = LayoutInflater.from(activity).inflate(layoutRes, this, false)
            addView(custom)
            inflateListener?.onViewInflated(custom)
        }
        setOnClickListener { if (closeOnTouch) hide() }
        (activity.window.decorView as ViewGroup).addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun hide() {
        (parent as? ViewGroup)?.removeView(this)
        onClosed?.invoke()
    }

    override fun dispatchDraw(canvas: Canvas) {
        focusView?.let { view ->
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            // The focused view stays dimmed under a white frame; the library instead clears a hole
            // in the dim layer.
            canvas.drawRect(at[0].toFloat(), at[1].toFloat(), (at[0] + view.width).toFloat(), (at[1] + view.height).toFloat(), outline)
        }
        super.dispatchDraw(canvas)
    }

    class Builder(private val activity: Activity) {
        private var focusView: View? = null
        private var layoutRes = 0
        private var inflateListener: OnViewInflateListener? = null
        private var closeOnTouch = true

        fun closeOnTouch(close: Boolean) = apply { closeOnTouch = close }

        fun focusOn(view: View?) = apply { focusView = view }

        fun customView(layoutRes: Int, listener: OnViewInflateListener?) = apply {
            this.layoutRes = layoutRes
            inflateListener = listener
        }

        fun build() = FancyShowCaseView(activity, focusView, layoutRes, inflateListener, closeOnTouch)
    }
}
