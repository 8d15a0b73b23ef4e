/*
 * Routes a tap on a library item to its screen. Locked items for non-premium users go to the
 * subscription screen with tracking extras. Otherwise the item's type picks a route, and workout
 * types also log an open-card event. Types not listed show a dialog that offers an app update.
 */
package br.com.qualerio.progress.presentation.activity.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import br.com.qualerio.progress.R
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.LibraryItem
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog

fun handleLibraryItemClick(activity: Activity, item: LibraryItem) {
  // This branch returns early, so the type routing below is skipped. For key "abc" the extras
  // become "home_on_abc_click" and "itemWktabc".
  if (item.locked && !AuthPreferences.getIsPremium()) {
    val bundle = Bundle()
    bundle.putString(Router.SUBSCRIPTION_EXTRA, "home_on_${item.key}_click")
    bundle.putString(Router.SUBS_FROM_EVENT, "itemWkt${item.key}")
    // The remote id extra is added only when sellGroup is not null.
    item.sellGroup?.let {
      bundle.putString(Router.SUBS_REMOTE_ID, it)
    }
    Router.route(activity, "subscription", bundle)
    return
  }

  // Workout types share one route keyed by item id and pass the whole item as a Serializable
  // extra.
  when (item.type) {
    "streaming_training",
      "streaming_video",
      "training" -> {
      Analytics.logOpenCardEvent(item.key)
      val bundle = Bundle()
      bundle.putSerializable("libraryExtras", item)
      Router.route(activity, "workouts/${item.id}", bundle)
    }
    "audio_training_gps" -> {
      Analytics.logOpenCardEvent(item.key)
      val bundle = Bundle()
      bundle.putSerializable("libraryExtras", item)
      Router.route(activity, "workouts/${item.id}", bundle)
    }
    "random" -> {
      // The random route is keyed by duration instead of id.
      return Router.route(activity, "random/${item.duration}")
    }
    "stopwatch" -> {
      return Router.route(activity, "stopwatch/${item.id}")
    }
    "comingsoon" -> {
      return Router.route(activity, "comingsoon/${item.id}")
    }
    "log" -> {
      // The log route ignores the item's fields and opens exercise search.
      return Router.route(activity, "search_exercises")
    }
    else -> {
      // Every type string not matched above lands here.
      activity.runOnUiThread {
        val dialog = activity.SafeMaterialDialog()
        // When SafeMaterialDialog returns null, no dialog is shown and the tap has no effect.
        if (dialog != null) {
          dialog.title(R.string.type_unsupported)
          dialog.message(R.string.error_card_type_unsupported)
          // Opens the app's store page through a market URI, then dismisses the dialog.
          dialog.positiveButton(R.string.update) { dialog ->
            val intent = Intent(
              Intent.ACTION_VIEW,
              Uri.parse("market://details?id=br.com.qualerio.progress")
            )
            activity.startActivity(intent)
            dialog.dismiss()
          }
          dialog.cancelable(true)
          dialog.show()
        }
      }
    }
  }
}
