/*
 * Builds a MaterialDialog tied to an activity's lifecycle. It returns null when there is no host
 * or the host activity is finishing, so callers can skip showing the dialog with a safe call.
 */
package br.com.qualerio.progress.util.extensions

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.lifecycle.lifecycleOwner

fun SafeMaterialDialog(activity: AppCompatActivity?): MaterialDialog? {
    return if (activity != null && !activity.isFinishing) {
        MaterialDialog(activity).lifecycleOwner(activity)
    } else {
        null
    }
}

fun SafeMaterialDialog(activity: FragmentActivity?): MaterialDialog? {
    return if (activity != null && !activity.isFinishing) {
        MaterialDialog(activity).lifecycleOwner(activity)
    } else {
        null
    }
}

/**
 * A plain Activity gets a dialog only when it is an AppCompatActivity, because that activity is
 * also passed on as the lifecycle owner. Other activities get null.
 */
fun SafeMaterialDialog(activity: Activity?): MaterialDialog? {
    return if (activity != null && !activity.isFinishing && activity is AppCompatActivity) {
        MaterialDialog(activity).lifecycleOwner(activity)
    } else {
        null
    }
}

/**
 * Uses the fragment's host activity, not the fragment itself, as both the dialog context and the
 * lifecycle owner.
 */
fun SafeMaterialDialog(fragment: Fragment?): MaterialDialog? {

    return if (fragment != null && fragment.activity != null && !fragment.activity!!.isFinishing && fragment.activity != null) {
        MaterialDialog(fragment.activity!!).lifecycleOwner(fragment.activity!!)
    } else null

}

// Its own JVM name: the plain SafeMaterialDialog(Activity?) above has the same signature.
@JvmName("SafeMaterialDialogOf")
fun Activity?.SafeMaterialDialog(): MaterialDialog? = SafeMaterialDialog(this)
