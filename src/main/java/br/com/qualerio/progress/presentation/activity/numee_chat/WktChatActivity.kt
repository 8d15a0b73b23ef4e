/*
 * Hosts one chat fragment under a workout toolbar. It reads a volatile flag and an optional
 * initial-state string from the intent extras. When the initial-state key is present, both values
 * go to the fragment's factory; otherwise the plain fragment is used. The fragment is added only
 * on first creation.
 */
package br.com.qualerio.progress.presentation.activity.numee_chat

import android.os.Bundle
import android.view.MenuItem
import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.ScreenFragment
import br.com.qualerio.progress.presentation.base.setupToolbar
import br.com.qualerio.progress.presentation.presenters.ChatPresenter
import br.com.qualerio.progress.presentation.view.adapter.LoginChatAdapter

class WktChatActivity : BaseActivity() {

    private lateinit var mFragment: ScreenFragment

    private var isVolatile: Boolean = false

    lateinit var presenter: ChatPresenter
    lateinit var adapter: LoginChatAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wkt_chat)
        if (intent.extras != null) {
            // The flag is false when the key is absent, and the elvis operator covers null extras.
            isVolatile = intent.extras?.getBoolean(VOLATILE_CHAT_EXTRAS, false) ?: false
        }

        // If the extras are missing or lack the initial-state key, the no-argument fragment is
        // used, so the volatile flag reaches the fragment only through newInstance.
        mFragment = if (intent.extras == null || !intent.extras!!.containsKey(INIT_STATE_EXTRAS)) {
            WktChatFragment()
        } else {
            WktChatFragment.newInstance(intent.extras?.getString(INIT_STATE_EXTRAS), isVolatile)
        }

        // On recreation the FragmentManager has already restored the fragment.
        if (savedInstanceState == null) supportFragmentManager
                .beginTransaction()
                .add(R.id.fragmentContainer, mFragment)
                .commit()

        setupToolbar(R.string.workout)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow acts as a back press, but the result of super is still returned.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val VOLATILE_CHAT_EXTRAS = "volatileChat"
        const val INIT_STATE_EXTRAS = "initState"
    }
}
