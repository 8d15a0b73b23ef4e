/*
 * Base fragment that shows and hides a shared loading overlay, routes error models to dialogs,
 * toasts or a custom hook, and configures the toolbar. Loading changes go through fadeTransition,
 * which animates the next layout change under parentView with a single shared Fade. Error dialogs
 * are held in one field, so opening a new one closes the previous one. Rx work started by
 * subclasses goes into compositeDisposable, which is disposed when the fragment is destroyed.
 */
package br.com.qualerio.progress.presentation.base

import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.transition.Fade
import androidx.transition.TransitionManager

import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.model.ErrorAction
import br.com.qualerio.progress.presentation.model.ErrorViewModel

import com.google.android.material.snackbar.Snackbar

import io.reactivex.disposables.CompositeDisposable

import java.util.Locale

abstract class BaseFragment: ScreenFragment(), BaseView {
    protected var parentView: ViewGroup? = null
    /**
     * Disposed in onDestroy; any later additions to a disposed CompositeDisposable are disposed at
     * once instead of kept.
     */
    protected val compositeDisposable: CompositeDisposable = CompositeDisposable()
    protected var rootView: ViewGroup? = null
    protected var layoutManager: LinearLayoutManager? = null
    private val fade = Fade()
    /**
     * Holds the dialog currently shown, so displayDialog can close it before opening another.
     */
    private var errorDialog: AlertDialog? = null

    override fun onDestroy() {
        compositeDisposable.dispose()
        super.onDestroy()
    }

    override fun displayLoading() {
        fadeTransition(parentView)
        // requireView throws if the fragment has no view; a layout without linearLayoutLoading is
        // silently skipped.
        requireView().findViewById<LinearLayout>(R.id.linearLayoutLoading)?.visibility = View.VISIBLE
    }

    override fun displayCustomLoading() {
        fadeTransition(parentView)
        // Gravity is set before the overlay becomes visible, so the content appears at the bottom
        // from the start.
        requireView().findViewById<LinearLayout>(R.id.linearLayoutLoading)?.run {
            gravity = Gravity.BOTTOM
        }
        requireView().findViewById<LinearLayout>(R.id.linearLayoutLoading)?.run {
            visibility = View.VISIBLE
        }
    }

    override fun dismissLoading() {
        fadeTransition(parentView)
        requireView().findViewById<LinearLayout>(R.id.linearLayoutLoading)?.run {
            visibility = View.GONE
        }
    }

    override fun displayError(errorViewModel: ErrorViewModel?) {
        dismissLoading()
        // A null model or null action falls through to the empty branch, so the only effect is
        // hiding the loader; the message-based branches throw if message is null.
        when (errorViewModel?.action) {
            ErrorAction.DISPLAY_DIALOG ->
                displayDialog(getString(errorViewModel.message!!), null)
            ErrorAction.DISPLAY_DIALOG_AND_NAVIGATE_BACK ->
                displayDialogAndNavigateBack(getString(errorViewModel.message!!))
            ErrorAction.DISPLAY_TOAST ->
                displayToast(getString(errorViewModel.message!!))
            ErrorAction.CUSTOM_ERROR_HANDLE ->
                displayCustomError(errorViewModel)
            else -> {}
        }
    }

    override fun showCustomError(errorViewModel: ErrorViewModel) {
        //not implemented in base fragment
    }

    override fun displayToast(message: String?) {
        Toast.makeText(context, message ?: "", Toast.LENGTH_SHORT).show()
    }

    /**
     * With a null parent no transition is started, and the visibility change happens without
     * animation.
     */
    fun fadeTransition(parentViewGroup: ViewGroup?) {
        parentViewGroup?.let {
            TransitionManager.beginDelayedTransition(it, fade)
        }
    }

    override fun displayDialog(message: String?,
                               onPositiveClickListener: ((DialogInterface, Int) -> Unit)?) {
        // Closing and clearing the old dialog first keeps at most one error dialog on screen.
        errorDialog?.dismiss()
        errorDialog = null
        errorDialog = AlertDialog.Builder(requireContext())
            .setMessage(message ?: "")
            .setCancelable(true)
            .setPositiveButton(getString(R.string.ok),
                onPositiveClickListener
                    ?: { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                    })
            .create()

        errorDialog?.show()
    }

    /**
     * The block runs on the Snackbar before show, so actions and colours set through it are
     * present when it appears.
     */
    fun View.snack(message: String,
                   length: Int = Snackbar.LENGTH_LONG,
                   f: Snackbar.() -> Unit) {
        val snack = Snackbar.make(this, message, length)
        snack.f()
        snack.show()
    }

    fun Snackbar.action(action: String?, color: Int? = null, listener: (View) -> Unit) {
        action?.let { setAction(it) { view -> listener(view) } }
        // color is a colour resource id, resolved with ContextCompat.getColor, not a raw ARGB
        // value.
        color?.let { setActionTextColor(ContextCompat.getColor(context, color)) }
    }

    override fun displayDialogAndNavigateBack(message: String?) {
        displayDialog(message,
            onPositiveClickListener = { dialog, _ ->
                dialog.dismiss()
                activity?.onBackPressed()
            })
    }

    override fun displayCustomError(errorViewModel: ErrorViewModel?) {
        //Not implemented in the abstract class
    }

    /**
     * The cast throws if the host is not an AppCompatActivity or the fragment is detached.
     */
    fun setupDefaultToolbar(
        toolbar: Toolbar,
        titleString: String? = null,
        navigationIconResId: Int = 0,
        displayHomeButton: Boolean = true
    ) {
        (activity as AppCompatActivity).apply {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(displayHomeButton)
            supportActionBar?.setDisplayShowHomeEnabled(displayHomeButton)
            // The title is shown in the custom title view instead
            titleString?.let { title = "" }
            (requireView().findViewById<TextView>(R.id.toolbarTitleTextView))?.text = titleString?.uppercase(Locale.getDefault())
            // Zero means keep the toolbar's current navigation icon.
            if (navigationIconResId != 0) {
                toolbar.setNavigationIcon(navigationIconResId)
            }
        }
    }
}
