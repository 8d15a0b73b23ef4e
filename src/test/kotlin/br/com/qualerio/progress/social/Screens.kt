/*
 * Test helpers for opening screens through the router and for finding views by their displayed
 * text. Lookups walk the view tree depth first from a root, so the first match in child order
 * wins. A miss throws AssertionError listing the texts present.
 */
package br.com.qualerio.progress.social

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.presentation.router.Router
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/** The screen that [path] opens when routed from a plain activity, as the app's own screens route. */
fun AppTest.route(path: String, data: Bundle? = null): Activity {
    // A bare activity serves as the router's host, and next then takes the screen it started from
    // its start queue.
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    Router.route(host, path, data)
    return next(host)
}

/** The shown view whose text is [text]. */
fun View.withText(text: String): View = find { it is TextView && it.isShown && it.text.toString() == text }
    ?: throw AssertionError("no \"$text\" among ${AppTest.texts(this)}")

/**
 * Pre-order search: the view itself is tested before its children, and the first child subtree
 * that holds a match ends the search; the result is null when nothing matches.
 */
fun View.find(match: (View) -> Boolean): View? = if (match(this)) this
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(match) } }

/** The list row that holds [text]. */
fun View.row(text: String): View {
    var v = withText(text)
    // Climbs to the ancestor placed directly in a RecyclerView, which is the item view; if the
    // text is not inside a list, the cast fails once the top of the tree is reached.
    while (v.parent !is RecyclerView) v = v.parent as View
    return v
}

fun Activity.withText(text: String) = window.decorView.withText(text)

fun Activity.row(text: String) = window.decorView.row(text)

/**
 * Throws rather than returning null, so a missing dialog fails with a readable message.
 */
fun dialog(): Dialog = ShadowDialog.getLatestDialog() ?: throw AssertionError("no dialog shown")

fun dialogTexts() = AppTest.texts(dialog().window!!.decorView)

fun Dialog.withText(text: String) = window!!.decorView.withText(text)
