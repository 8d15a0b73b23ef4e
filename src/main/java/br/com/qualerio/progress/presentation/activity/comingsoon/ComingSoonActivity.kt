/*
 * A placeholder screen whose only action, the cancel button, closes it.
 */
package br.com.qualerio.progress.presentation.activity.comingsoon

import android.os.Bundle
import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.base.BaseActivity
import kotlinx.android.synthetic.main.activity_coming_soon.*

class ComingSoonActivity : BaseActivity() {

    companion object {
        /**
         * Callers use this as the intent-extra name for an exercise id.
         */
        const val EXERCISE_ID_KEY = "stopwatchExerciseId"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coming_soon)

        cancelButton.setOnClickListener {
            finish()
        }
    }

}
