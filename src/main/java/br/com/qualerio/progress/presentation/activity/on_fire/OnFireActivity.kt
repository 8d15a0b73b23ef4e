/*
 * Shows a full-screen panel that opens and closes with a circular reveal centred on the root
 * container's top and right edges. On first creation, a one-shot global layout listener waits
 * until the root has been laid out, then plays the opening reveal; a recreated activity just shows
 * the panel. The close icon and the back press both call the same reveal method. That method
 * chooses a direction from the panel's current visibility: a hidden panel grows open, and a
 * visible one shrinks and then finishes the activity. Extra window flags let the layout extend
 * past the screen limits.
 */
package br.com.qualerio.progress.presentation.activity.on_fire

import android.animation.Animator
import android.os.Bundle
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.base.BaseActivity
import timber.log.Timber

class OnFireActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.screen_on_fire)

        enterToImersiveMode()

        // The opening reveal runs only on first creation. A recreated activity skips it and shows
        // the panel open at once.
        if (savedInstanceState == null) {
            // Before layout the container's width and height are zero, so the reveal waits for the
            // first global layout pass to get a real radius.
            val viewTreeObserver = findViewById<FrameLayout>(R.id.layoutOnFireRoot).viewTreeObserver
            if (viewTreeObserver.isAlive) {
                viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        circularReveal(findViewById<ConstraintLayout>(R.id.layoutOnFire), findViewById<FrameLayout>(R.id.layoutOnFireRoot))
                        // Removing the listener at once keeps the reveal from replaying on every
                        // later layout pass.
                        findViewById<FrameLayout>(R.id.layoutOnFireRoot).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        } else findViewById<ConstraintLayout>(R.id.layoutOnFire).visibility = View.VISIBLE

        findViewById<ImageView>(R.id.imageViewCloseOnFire)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The panel is visible by the time the icon can be tapped, so this takes the
                // closing branch.
                circularReveal(findViewById<ConstraintLayout>(R.id.layoutOnFire), findViewById<FrameLayout>(R.id.layoutOnFireRoot))
            }
        })
    }

    /**
     * Back does not call super; the activity finishes from the closing animation's end callback
     * instead.
     */
    override fun onBackPressed() {
        circularReveal(findViewById<ConstraintLayout>(R.id.layoutOnFire), findViewById<FrameLayout>(R.id.layoutOnFireRoot))
    }

    private fun enterToImersiveMode() {
        window.let { window ->
            val layoutParams = window.attributes
            // The flags are ORed into the existing window flags, so those already set are kept.
            layoutParams.flags = layoutParams.flags or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            window.attributes = layoutParams
        }
    }

    private fun circularReveal(viewToReveal: View, viewContainer: View) {
        val cx = viewContainer.right
        val cy = viewContainer.top
        val duration = 300L

        val animator: Animator = if (viewToReveal.visibility != View.VISIBLE) {
            // The radius is the container's diagonal, so a circle from one corner covers the whole
            // panel; for example, 1080 x 1920 gives about 2202.9, which is truncated to 2202.
            val finalRadius = Math.hypot(
                    viewContainer.width.toDouble(),
                    viewContainer.height.toDouble()).toInt().toFloat()

            ViewAnimationUtils.createCircularReveal(viewToReveal, cx, cy, 0f, finalRadius).apply {
                // The panel is made visible before the animator starts, so the growing circle is
                // drawn over it.
                viewToReveal.visibility = View.VISIBLE
            }

        } else {
            val initialRadius = Math.hypot(
                    viewContainer.width.toDouble(),
                    viewContainer.height.toDouble()).toInt().toFloat()

            ViewAnimationUtils.createCircularReveal(viewToReveal, cx, cy, initialRadius, 0f).apply {
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    // Hiding and finishing only in this callback means the screen closes after the
                    // full 300 ms shrink has played.
                    override fun onAnimationEnd(animation: Animator?) {
                        viewToReveal.visibility = View.GONE
                        finish()
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                        Timber.tag("OnFire").d("Animation Started")
                    }
                })
            }
        }

        animator.duration = duration
        animator.start()
    }
}
