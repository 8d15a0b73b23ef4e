package br.com.qualerio.progress.main

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.activity.main.MainActivity
import br.com.qualerio.progress.presentation.router.Router
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Opens MainActivity as the app does: [route] through Router, from a screen before it. */
internal fun AppTest.openTab(route: String): MainActivity {
    val start = open<Activity>()
    Router.route(start, route)
    return next(start) as MainActivity
}

internal val MainActivity.tab: Fragment? get() = supportFragmentManager.findFragmentById(R.id.main_container)

/** Destroys and recreates the shown tab's view while the fragment stays, as a return from the back stack does. */
internal fun MainActivity.rebuildTabView() = tab!!.let {
    supportFragmentManager.beginTransaction().detach(it).commitNow()
    supportFragmentManager.beginTransaction().attach(it).commitNow()
}

/** Taps the bottom bar item [id]. */
internal fun MainActivity.tapTab(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The activity that [from] (or the app) started last. */
internal fun started(from: Activity): Intent =
    shadowOf(from).nextStartedActivity ?: shadowOf(from.application).nextStartedActivity ?: throw AssertionError("nothing started")

internal fun Intent.target(): String = component!!.className.substringAfterLast('.')

internal fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

internal fun dialogTexts() = AppTest.texts(dialog().window!!.decorView)

internal fun MaterialDialog.press(which: WhichButton) {
    getActionButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The view under [root] showing [text]. */
internal fun View.withText(text: String): View? = when {
    this is TextView && this.text?.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
    else -> null
}
