/*
 * A support screen with two buttons that open IntercomHelper chats, one in trainer mode and one in
 * consultant mode. It also shows attending hours from a string resource converted with
 * extractHtml. The toolbar's home arrow is routed to back navigation.
 */
package br.com.qualerio.progress.presentation.activity.client_support

import android.os.Bundle
import android.view.MenuItem
import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.setupToolbar
import br.com.qualerio.progress.util.extensions.extractHtml
import br.com.qualerio.progress.util.helpers.IntercomHelper
import kotlinx.android.synthetic.main.activity_client_support.*

class ClientSupportActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_client_support)

        buttonChatWithTrainer.setOnClickListener {
            IntercomHelper.openTrainerMode(this)
        }

        buttonChatWithConsultor.setOnClickListener {
            IntercomHelper.openConsultantMode(this)
        }

        // The schedule string resource holds markup, so it is converted rather than assigned as
        // plain text.
        textAttendingTime.text =
            resources.getString(R.string.attending_schedule_text).extractHtml()

        setupToolbar(R.string.client_support)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Handling the up arrow here makes it behave the same as the system back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        finish()

        super.onBackPressed()
    }
}
