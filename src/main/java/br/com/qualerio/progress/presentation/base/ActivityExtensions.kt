/*
 * Extension helpers for activity screens that set up the toolbar back arrow, toggle a loading
 * overlay and a blocked-feature panel located by fixed view ids, animate progress bars, show a
 * connectivity-aware error dialog, change window and system UI flags, and show or hide the soft
 * keyboard. Most helpers accept a null receiver and do nothing, skip finishing activities, and
 * wrap view changes in runOnUiThread so callers on other threads can use them. The overlay and
 * panel helpers only act when the current layout contains those ids.
 */
package br.com.qualerio.progress.presentation.base

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import br.com.qualerio.progress.R
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.util.NMUtil
import br.com.qualerio.progress.util.RequestManager
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import br.com.qualerio.progress.util.helpers.LogoutHelper

/**
 * Does nothing when the receiver or its support action bar is null; if both a title resource and a
 * title string are passed, the string is applied last and wins.
 */
fun AppCompatActivity?.setupToolbar(@StringRes titleResource: Int? = null, title: String? = null) {
    this?.supportActionBar?.let { supportActionBar ->
        this.let { activity ->
            supportActionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_back))

            titleResource?.let {
                supportActionBar.setTitle(it)
            }

            title?.let {
                supportActionBar.title = it
            }

            supportActionBar.setHomeButtonEnabled(true)
            supportActionBar.setDisplayHomeAsUpEnabled(true)
        }
    }
}

// text not empty: show with text;
// otherwise: show with progress if hidden, hide if visible
fun Activity?.hideShowLoadingLayout(
    text: String? = null,
    delayMilliSeconds: Long = 0
) {
    this?.let { activity ->
        if (!activity.isFinishing) {
            // Handler() attaches to the calling thread's Looper, so the caller must be on a looper
            // thread; isFinishing is checked at call time, before the delay starts.
            Handler().postDelayed({
                activity.runOnUiThread {
                    val loadingLayout = activity.findViewById<ConstraintLayout>(R.id.loadingLayout)
                    // A layout without loadingLayout makes the whole call a no-op.
                    loadingLayout?.let { layout ->
                        if (text != null && text.isNotEmpty()) {
                            activity.findViewById<TextView>(R.id.emptyText).text = text
                            activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                            layout.visibility = View.VISIBLE
                        } else if (layout.visibility != View.VISIBLE) {
                            activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                            layout.visibility = View.VISIBLE
                        } else {
                            layout.visibility = View.GONE
                        }
                    }
                }
            }, delayMilliSeconds)
        }
    }
}

/**
 * This is the explicit form of the loading helper, and non-empty text takes priority over show.
 * For example, showLoadingLayout(false, "No data") still shows the overlay, with the text visible
 * and the spinner hidden.
 */
fun Activity?.showLoadingLayout(
    show: Boolean,
    text: String? = null
) {
    this?.let { activity ->
        if (!activity.isFinishing) {
            activity.runOnUiThread {
                val loadingLayout = activity.findViewById<ConstraintLayout>(R.id.loadingLayout)
                loadingLayout?.let { layout ->
                    if (text != null && text.isNotEmpty()) {
                        activity.findViewById<TextView>(R.id.emptyText).text = text
                        activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        layout.visibility = View.VISIBLE
                    } else {
                        if (show) {
                            activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                            layout.visibility = View.VISIBLE
                        } else {
                            layout.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }
}

/**
 * Title, message and buttonText are string resource ids. The panel is shown only when show is true
 * and both title and message are non-null. Every other case hides it, and buttonClick is then
 * ignored.
 */
fun Activity?.showBlockedFeature(
    show: Boolean,
    title: Int? = null,
    message: Int? = null,
    buttonText: Int? = null,
    buttonClick: () -> Unit
) {
    this?.let { activity ->
        if (!activity.isFinishing) {
            activity.runOnUiThread {
                if (activity.findViewById<ConstraintLayout>(R.id.rootViewBlockedFeature) != null) {
                    if (show && title != null && message != null) {
                        activity.findViewById<ConstraintLayout>(R.id.rootViewBlockedFeature)?.let {
                            it.visibility = View.VISIBLE
                        }

                        activity.findViewById<TextView>(R.id.textTitleBlockedFeature)?.let {
                            it.text = activity.resources.getString(title)
                        }

                        activity.findViewById<TextView>(R.id.textDescriptionBlockedFeature)?.let {
                            it.text = activity.resources.getString(message)
                        }

                        // When buttonText is null, the button keeps whatever text it already had.
                        buttonText?.let {
                            activity.findViewById<Button>(R.id.buttonBlockedFeature).text = activity.resources.getString(buttonText)
                        }

                        // Each show call replaces the previous listener, so only the latest
                        // buttonClick runs.
                        activity.findViewById<Button>(R.id.buttonBlockedFeature).setOnClickListener {
                            // The event name is built from the numeric resource id of title, not
                            // its text.
                            Analytics.customEvent("${title}_block_click")
                            buttonClick()
                        }

                    } else {
                        activity.findViewById<ConstraintLayout>(R.id.rootViewBlockedFeature)?.let {
                            it.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }
}

/**
 * Reads the shared RequestManager.STATUS_CODE, so the result depends on the most recent request
 * recorded there; only 401 triggers logout, with an empty completion callback.
 */
fun AppCompatActivity.userIsUnauthorized() {
    if (RequestManager.STATUS_CODE == 401) {
        LogoutHelper.logout(this) {}
    }
}

// Example: animateHorizontalProgressBar(progressBar, 56)
fun Activity?.animateHorizontalProgressBar(
    view: ProgressBar,
    value: Int,
    max: Int = 100,
    durationMilliSeconds: Long = 2000,
    delayMilliSeconds: Long = 0
) {
    // The delay runs first; the null and finishing checks happen only when the posted block fires.
    Handler().postDelayed({
        this?.let { activity ->
            if (!activity.isFinishing) {
                activity.runOnUiThread {
                    // Max and target are both scaled by 100 so the integer animation moves in
                    // finer steps. For example, value 56 with max 100 animates toward 5600 of
                    // 10000, starting from the bar's current progress.
                    view.max = max * 100

                    val animation = ObjectAnimator.ofInt(view, "progress", view.progress, value * 100)
                    animation.duration = durationMilliSeconds
                    animation.interpolator = DecelerateInterpolator()
                    animation.start()
                }
            }
        }
    }, delayMilliSeconds)
}

/**
 * The dialog is built on the receiver. Online failures get a generic error message, and offline
 * ones ask the user to check the connection. OK runs onRetry and then dismisses, while the
 * negative button runs onCancel. If SafeMaterialDialog returns null, nothing is shown.
 */
fun Activity?.handleRequestError(
    throwable: Throwable? = null,
    activity: Activity? = null,
    cancelable: Boolean = true,
    onRetry: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null
) {
    // Only the message strings differ between the two branches; buttons, cancelable and callbacks
    // are identical.
    if (NMUtil.isOnline()) {
        activity.let {
            SafeMaterialDialog(this)?.apply {
                title(R.string.error)
                message(R.string.login_chat_unfortunately)
                cancelable(cancelable)
                positiveButton(R.string.ok) {
                    onRetry?.invoke()
                    it.dismiss()
                }
                negativeButton {
                    onCancel?.invoke()
                }
            }?.show()
        }
    } else {
        activity.let {
            SafeMaterialDialog(this)?.apply {
                title(R.string.error_connection)
                message(R.string.an_unexpected_error_occurred_check_the_internet_and_try_again)
                cancelable(cancelable)
                positiveButton(R.string.ok) {
                    onRetry?.invoke()
                    it.dismiss()
                }
                negativeButton {
                    onCancel?.invoke()
                }
            }?.show()
        }
    }
}

fun Activity.enterToImmersiveMode() {
    val window: Window = this.window
    val wlp: WindowManager.LayoutParams = window.getAttributes()

    // The new flags are ORed into the existing ones, so other window flags are kept. The window
    // may then lay out beyond the screen's usual limits.
    wlp.flags = wlp.flags or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
    // The changed params take effect only once written back with setAttributes.
    window.setAttributes(wlp)
}

fun Activity.enterToFullScreenMode() {
    val window: Window = this.window
    val main: View = window.decorView
    // This assignment replaces the decor view's whole visibility value, dropping any earlier
    // flags. Sticky immersive lets the system bars reappear briefly after a swipe and then hide
    // again.
    main.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
}

fun Activity.showKeyboard() {
    // When nothing has focus, a fresh View is used as a fallback so the input manager call still
    // gets a non-null view.
    val view = this.currentFocus ?: View(this)
    val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(view, 0);
}

fun Activity.hideKeyboard() {
    // Hiding uses the focused view's window token; the fallback View provides a value when nothing
    // is focused.
    val view = this.currentFocus ?: View(this)
    val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0);
}
