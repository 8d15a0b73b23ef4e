/*
 * Gives activities shared back and locale handling: a back press on a task-root activity with a
 * stored auth token finishes it and routes to "plan", otherwise default back behavior runs.
 */
package br.com.qualerio.progress.presentation.base

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.helpers.LocaleChangeHelper

abstract class BaseActivity : AppCompatActivity() {

    private var onOptionsItemSelected: (() -> Unit)? = null

    override fun onBackPressed() = handleTaskRootAndDestroy()

    fun handleTaskRootAndDestroy(whenRoot: () -> Unit = {}, whenNotIsRoot: () -> Unit = {}) {
        // Each callback runs before its exit path, so callers can act while the activity is still
        // alive.
        if (isTaskRoot && AuthPreferences.authToken != null) {
            whenRoot()
            finish()
            Router.route(this, "plan")
        } else {
            whenNotIsRoot()
            super.onBackPressed()
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // A null base context is passed through without locale wrapping.
        super.attachBaseContext(newBase?.let { LocaleChangeHelper.setLocale(it) })
    }
}
