/*
 * Builds the app's settings screen as a column of header and key-value rows. onCreateView inflates
 * the layout into mView and registers for EventBus events, and onViewCreated injects the
 * presenters. Each onResume clears the rows container and calls addHeader and addRow in display
 * order; which rows appear depends on premium status, app language and remote config flags, and
 * debug-only rows plus the version text come last. Row taps route through Router, open dialogs or
 * share text. The Google Fit row stores its view in rowView so that onActivityResult can update it
 * once sign-in returns.
 */
package br.com.qualerio.progress.presentation.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.events.AccessLevelUpdateEvent
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.presentation.activity.main.MainActivity
import br.com.qualerio.progress.presentation.base.ScreenFragment
import br.com.qualerio.progress.presentation.presenters.CorporatePresenter
import br.com.qualerio.progress.presentation.presenters.SubscriptionAdminPresenter
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.GoogleFitManager
import br.com.qualerio.progress.util.MaskUtil
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import br.com.qualerio.progress.util.helpers.LocaleChangeHelper
import br.com.qualerio.progress.util.helpers.LogoutHelper

import com.afollestad.materialdialogs.callbacks.onPreShow
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import javax.inject.Inject

import kotlinx.android.synthetic.main.fragment_menu.*
import kotlinx.android.synthetic.main.fragment_menu.view.*
import kotlinx.android.synthetic.main.include_header_list.view.*
import kotlinx.android.synthetic.main.include_key_value_list.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/**
 * Extends ScreenFragment, and getScreenNameRes supplies the screen name resource.
 */
class SettingsFragment : ScreenFragment() {

    /**
     * Injected in onViewCreated, so reading it earlier throws
     * UninitializedPropertyAccessException. createWorkoutCorporateMessage uses it for the redeem
     * request.
     */
    @Inject
    lateinit var corporatePresenter: CorporatePresenter

    @Inject
    lateinit var subsAdminPresenter: SubscriptionAdminPresenter

    /**
     * Root view inflated in onCreateView. addRow, addHeader and onResume read it with !!, so they
     * must run after onCreateView and before the view is destroyed.
     */
    private var mView: View? = null
    /**
     * Holds the Google Fit row's clicked view, so onActivityResult can change that row's value
     * after the sign-in flow. It stays null until that row is tapped.
     */
    internal var rowView: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Logged each time the view is created, not on each resume.
        Analytics.customEvent("Settings Viewed")
        activity!!.setTitle(getString(R.string.dashboard_settings))
        mView = inflater.inflate(R.layout.fragment_menu, null)
        // Registered here and unregistered in onDestroyView, so AccessLevelUpdateEvent reaches this
        // fragment only while its view exists.
        EventBus.getDefault().register(this)
        return mView
    }

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Injection happens only here, after onCreateView, so the injected presenters cannot be
        // used from onCreateView.
        WorkoutApplication.component.inject(this)
        // The toolbar text is set to R.string.more, while onCreateView set the activity title to
        // R.string.dashboard_settings.
        wktToolbarTitle.text = context?.resources?.getString(R.string.more)
    }

    /**
     * Inflates one include_key_value_list row, configures it and appends it to the rows container.
     * It returns the row so that setRowValue can change its value later. The image starts hidden
     * and is shown only when imageResource is given; the lock, the "new" label and the divider are
     * shown only when their flags are true. Rows are appended, so the order of calls is the order
     * on screen.
     */
    private fun addRow(
            label: String,
            value: String = "",
            imageResource: Int? = null,
            isNew: Boolean = false,
            showDivisor: Boolean = false,
            clickListener: View.OnClickListener? = null,
            showLock: Boolean = false
    ): View {
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = mView!!.findViewById<LinearLayout>(R.id.rows)
        val item = inflater.inflate(R.layout.include_key_value_list, null)
        val image = item.image
        val labelNew = item.labelNew
        val rowTap = item.row
        val lock = item.itemLock
        image.visibility = View.GONE
        lock.visibility = View.GONE

        labelNew.visibility = if (isNew) View.VISIBLE else View.GONE
        lock.visibility = if (showLock) View.VISIBLE else View.GONE

        if (imageResource != null) {
            image.setImageResource(imageResource)
            image.visibility = View.VISIBLE
        }
        item.label.text = label
        item.value.text = value
        // A null clickListener leaves the row without a click action.
        rowTap.setOnClickListener(clickListener)

        val divisor = item.divisor
        divisor.visibility = if (showDivisor) View.VISIBLE else View.GONE

        layout.addView(item)
        return item
    }

    /**
     * Appends a header row. A non-null label wins, and the resource is looked up only when label
     * is null. That is why addDebugRows can pass 0 as the resource together with the literal
     * "Debug".
     */
    private fun addHeader(labelResource: Int, label: String? = null): View {
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = mView!!.findViewById<LinearLayout>(R.id.rows)
        val item = inflater.inflate(R.layout.include_header_list, null)
        val labelHeader = item.labelHeader
        labelHeader.text = label ?: activity?.resources?.getString(labelResource)
        layout.addView(item)
        return item
    }

    /**
     * Rewrites the value text found inside the given view. Both the Google Fit logout callback and
     * onActivityResult pass the row view that received the click.
     */
    internal fun setRowValue(view: View, value: String) {
        view.value.text = value
    }

    /**
     * Rebuilds the whole list on every resume. Clearing first stops rows from piling up each time
     * the screen returns. Re-reading premium status, language and remote config picks up changes
     * made elsewhere, for example after a purchase or a locale change.
     */
    override fun onResume() {
        super.onResume()
        mView!!.rows.removeAllViews()

        addHeader(R.string.integrations)

        // The value text comes from GoogleFitManager.getGoogleFitStatus at build time. Later it is
        // changed in place by the logout callback or by onActivityResult.
        addRow(
            activity!!.getString(R.string.btn__google_fit),
            GoogleFitManager.getGoogleFitStatus(activity!!), R.drawable.ic_google_fit,
            clickListener = object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Stored before any flow starts, so onActivityResult can find this row when
                    // the sign-in result arrives.
                    rowView = view
                    if (!GoogleFitManager.hasGoogleFitnessConnected(activity!!)) {
                        GoogleFitManager.connectWithGoogleFitnessData(activity!! as AppCompatActivity)
                    } else {
                        SafeMaterialDialog(activity)?.show {
                            title(R.string.google_fit_logout)
                            message(R.string.google_fit_logout_confirmation)
                            positiveButton(R.string.yes) {
                                // The row switches to R.string.connect when the logout task
                                // completes. The task result is not checked, so this happens on
                                // failure too.
                                GoogleFitManager.logout(activity!!, object : OnCompleteListener<Void?> {
                                    override fun onComplete(task: Task<Void?>) {
                                        setRowValue(view, activity!!.getString(R.string.connect))
                                    }
                                })
                            }
                            negativeButton(R.string.no)
                        }?.show()
                    }
                }
            })

        // The premium header always appears for premium users, but for other users only when the
        // language contains "pt". For example, a non-premium "en" user sees no premium header.
        if (!AuthPreferences.getIsPremium()) {
            if (LocaleChangeHelper.getLanguage(activity!!).contains("pt")) {
                addHeader(R.string.premium)
            }
        } else {
            addHeader(R.string.premium)
        }

        // The client support row needs both the "consultant_chat" remote config flag and a
        // language containing "pt".
        if (FirebaseRemoteConfig.getInstance().getBoolean(
                        "consultant_chat"
                )
        ) {
            if (LocaleChangeHelper.getLanguage(activity!!).contains("pt")) {
                addRow(
                        activity!!.getString(R.string.client_support),
                        showDivisor = true,
                        imageResource = R.drawable.ic_client_support,
                        clickListener = object : View.OnClickListener {
                            override fun onClick(view: View) {
                                Analytics.customEvent("client_support")
                                Router.route(activity, "client_support")
                            }
                        }
                )
            }
        }

        // Only premium users get the cancel-subscription row.
        if (AuthPreferences.getIsPremium()) {
            addRow(
                    activity!!.getString(R.string.cancel_subscription),
                    showDivisor = true,
                    imageResource = R.drawable.ic_cancel_subscription,
                    clickListener = object : View.OnClickListener {
                        override fun onClick(view: View) {
                            Analytics.customEvent("cancel_subscription_clicked")
                            // A stored profile whose inapp flag is false opens the web
                            // subscription page. A null profile or an in-app profile goes to the
                            // Play Store subscriptions page instead.
                            if (AuthPreferences.profile != null && !AuthPreferences.profile!!.inapp) {
                                Router.route(activity, "webview/https://web.fitapp.example/my_subscription")
                            } else {
                                // startActivity throws ActivityNotFoundException when no app can
                                // handle the view intent. The exception is printed and the tap
                                // then does nothing.
                                try {
                                    activity?.startActivity(Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/account/subscriptions")))
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
            )
        }

        // Shown only for languages containing "pt". The lock marks non-premium users, but the
        // click routes the same way for everyone.
        if (LocaleChangeHelper.getLanguage(activity!!).contains("pt")) {
            addRow(
                    activity!!.getString(R.string.classes_with_specialists),
                    imageResource = R.drawable.ic_class_with,
                    showDivisor = true,
                    showLock = !AuthPreferences.getIsPremium(),
                    clickListener = object : View.OnClickListener {
                        override fun onClick(view: View) {
                            Analytics.customEvent("classes_with_specialists")
                            Router.route(activity, "classes_with_specialists")
                        }
                    }
            )
        }

        if (LocaleChangeHelper.getLanguage(activity!!).contains("pt")) {

            // The coach row needs a "pt" language and the "personal_chat" remote config flag.
            if(FirebaseRemoteConfig.getInstance().getBoolean("personal_chat")) {
                addRow(
                        activity!!.getString(R.string.coach),
                        imageResource = R.drawable.ic_trainer_chat,
                        showDivisor = true,
                        showLock = !AuthPreferences.getIsPremium(),
                        clickListener = object : View.OnClickListener {
                            override fun onClick(view: View) {
                                Router.route(activity, "fitness_support")
                            }
                        }
                )
            }
        }

        // Shown only for "pt" languages. It has no divider because it is the last row before the
        // profile header.
        if (LocaleChangeHelper.getLanguage(activity!!).contains("pt")) {
            addRow(
                    activity!!.getString(R.string.menus),
                    imageResource = R.drawable.ic_menus,
                    showLock = !AuthPreferences.getIsPremium(),
                    clickListener = object : View.OnClickListener {
                        override fun onClick(view: View) {
                            Analytics.customEvent("menus")
                            Router.route(activity, "webview/https://web.fitapp.example/meal_plan")
                        }
                    })
        }

        addHeader(R.string.profile)
        addRow(
                activity!!.getString(R.string.edit_profile),
                imageResource = R.drawable.ic_edit_profile,
                showDivisor = true,
                clickListener = object : View.OnClickListener {
                    override fun onClick(view: View) {
                        Analytics.customEvent("edit_profile_clicked")
                        Router.route(activity, "edit_profile")
                    }
                }
        )

        addRow(
                activity!!.getString(R.string.my_rewards),
                imageResource = R.drawable.ic_my_rewards,
                showDivisor = true,
                clickListener = object : View.OnClickListener {
                    override fun onClick(view: View) {
                        Analytics.customEvent("my_rewards_click")
                        // Routes only when a profile with an id is stored; for example, id 42
                        // gives "profile/42/badges".
                        AuthPreferences.profile?.id?.let {
                            Router.route(activity, "profile/${it}/badges")
                        }
                    }
                }
        )

        addRow(
                activity!!.getString(R.string.activities_history),
                imageResource = R.drawable.ic_activity_history,
                showDivisor = true,
                clickListener = object : View.OnClickListener {
                    override fun onClick(view: View) {
                        Analytics.customEvent("activity_history_click")
                        // Routes to "chat" only when a stored profile has an id, though the id is
                        // not passed along.
                        if (AuthPreferences.profile != null && AuthPreferences.profile!!.id != null)
                            Router.route(activity, "chat")
                    }
                }
        )


        addRow(
                activity!!.getString(R.string.invite_supporters),
                showDivisor = true,
                imageResource = R.drawable.ic_invite_supporter,
                clickListener = object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val arguments = Bundle()
                        // isFromMenu tells the invite_supporters destination that it was opened
                        // from this menu.
                        arguments.putBoolean("isFromMenu", true)
                        Router.route(activity, "invite_supporters", arguments)
                    }
                }
        )

        addRow(
            activity!!.getString(R.string.invite_friends),
            imageResource = R.drawable.ic_invite_person,
            clickListener = object : View.OnClickListener {
                override fun onClick(view: View) {
                    Analytics.customEvent("invite_friends")
                    // Skipped when the fragment is detached. The link is substituted into the
                    // invite_friends_text format string.
                    if (activity != null)
                        ShareCompat.IntentBuilder
                            .from(activity!!)
                            .setText(
                                resources.getString(
                                    R.string.invite_friends_text,
                                    "http://link.fitapp.example/?utm_source=mobile&utm_campaign=invite_friends"
                                )
                            )
                            .setSubject(
                                resources.getString(R.string.invite_supporters_subject)
                            )
                            .setType("text/plain")
                            .setChooserTitle(R.string.invite_friends)
                            .startChooser()
                }
            }
        )

        addHeader(R.string.permissions)
        addRow(activity!!.getString(R.string.notifications), imageResource = R.drawable.ic_edit_notifications,
                clickListener = object : View.OnClickListener {
                    override fun onClick(view: View) {
                        Router.route(activity, "alarms_settings")
                    }
                })

        addHeader(R.string.my_account)
        addRow(
                activity!!.getString(R.string.terms_of_use),
                imageResource = R.drawable.ic_use_terms,
                showDivisor = true,
                clickListener = object : View.OnClickListener {
                    override fun onClick(view: View) {
                        Router.route(activity, "webview/https://blog.fitapp.example/termos-e-condicoes-de-uso/")
                    }
                }
        )

        addRow(
                activity!!.getString(R.string.privacy_policy),
                imageResource = R.drawable.ic_use_terms,
                showDivisor = true,
                clickListener = object : View.OnClickListener {
                    override fun onClick(view: View) {
                        Router.route(activity, "webview/https://blog.fitapp.example/politica-de-privacidade/")
                    }
                }
        )

        // The value shows English only when getLanguage() is exactly "en". Any other value,
        // including "pt-BR", shows Portuguese.
        addRow(
                activity!!.getString(R.string.language),
                if (WorkoutApplication.getLanguage() == "en") {
                    activity?.getString(R.string.english) ?: ""

                } else {
                    activity?.getString(R.string.portuguese) ?: ""
                },
                R.drawable.ic_language,
                showDivisor = true,
                clickListener = object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Starts the dialog on index 1 for "en" and on 0 otherwise.
                        // R.array.language_list must therefore hold Portuguese at 0 and English at
                        // 1, which also matches the mapping below.
                        var pos = 0
                        if (WorkoutApplication.getLanguage() == "en") {
                            pos = 1
                        }
                        SafeMaterialDialog(activity)?.show {
                            title(R.string.change_language)
                            // With waitForPositiveButton = true the selection callback fires only
                            // when OK is pressed, and Cancel discards the choice.
                            listItemsSingleChoice(
                                    R.array.language_list,
                                    initialSelection = pos,
                                    waitForPositiveButton = true
                            ) { _, index, _ ->
                                val (language, setting) = when (index) {
                                    1 -> Pair("en", activity?.getString(R.string.english) ?: "")
                                    else -> Pair("pt", activity?.getString(R.string.portuguese) ?: "")
                                }

                                // changeLocale recreates the activity, so this fragment resumes
                                // again and rebuilds every row in the new language.
                                changeLocale(language, view)
                            }
                            positiveButton(R.string.ok)
                            negativeButton(R.string.cancel)
                        }
                    }
                }
        )

        addRow(
                activity!!.getString(R.string.frequently_asked_questions),
                imageResource = R.drawable.ic_frequently_question,
                showDivisor = true,
                clickListener = object : View.OnClickListener {
                    override fun onClick(view: View) {
                        Router.route(activity, "webview/https://blog.fitapp.example/faq-perguntas-frequentes/")
                    }
                }
        )

        // Only non-premium users can redeem corporate access.
        if (!AuthPreferences.getIsPremium()) {
            addRow(
                activity!!.getString(R.string.workout_corporate),
                imageResource = R.drawable.ic_corporate,
                showDivisor = true,
                clickListener = object : View.OnClickListener {
                    override fun onClick(view: View) {
                        createWorkoutCorporateMessage()
                    }
                }
            )
        }

        addRow(
                activity!!.getString(R.string.logout___),
                imageResource = R.drawable.ic_logout,
                clickListener = object : View.OnClickListener {
                    override fun onClick(view: View) {
                        createLogOutMessage()
                    }
                })
        // Debug rows are added after logout, so they always sit at the bottom of the list.
        addDebugRows()
        // A fixed version string is written into textAppVersion, which lies outside the rows
        // container and is not cleared.
        requireView().findViewById<TextView>(R.id.textAppVersion).text = "v2.1.4 - 105"
    }

    /**
     * Saves the new locale through LocaleChangeHelper and then recreates the activity so that its
     * resources reload. It does nothing when the fragment has no activity.
     */
    private fun changeLocale(
        language: String,
        view: View,
        restartProcess: Boolean = false
    ) {
        activity?.apply {
            LocaleChangeHelper.setNewLocale(this, language)
            recreate()
        }
    }

    /**
     * Asks for logout confirmation, then calls LogoutHelper.logout with createRetryLogOutMessage
     * as the callback it may invoke.
     */
    private fun createLogOutMessage() {
        SafeMaterialDialog(activity)?.show {
            title(R.string.logout___)
            message(R.string.logout_confirmation)
            positiveButton(R.string.yes) {LogoutHelper.logout(appCompatActivity) { createRetryLogOutMessage()}}
            negativeButton(R.string.no)
        }
    }

    /**
     * Builds a dialog that takes a CPF with an input mask and sends it to
     * corporatePresenter.postCorporateRedeem. Both outcomes dismiss the input dialog before
     * showing a follow-up dialog.
     */
    private fun createWorkoutCorporateMessage() {
        SafeMaterialDialog(activity)?.show {
            title(R.string.workout_corporate_prompt)
            // With allowEmpty = false the positive button stays disabled while the field is empty.
            // With waitForPositiveButton = false the empty callback runs on each change, and the
            // text is read in positiveButton instead.
            input(
                hint = "000.000.000-00",
                inputType = InputType.TYPE_CLASS_NUMBER,
                waitForPositiveButton = false,
                allowEmpty = false
            ) { _,_ ->}
            positiveButton { dialog ->
                val cpf = dialog.getInputField().text.toString()
                // The success lambda receives a text that is shown as the message of a plain
                // dialog.
                corporatePresenter.postCorporateRedeem(cpf, {
                    Analytics.customEvent("redeem_corporate")
                    dialog.dismiss()
                    SafeMaterialDialog(activity)?.show {
                        message(text = it)
                        positiveButton()
                    }
                }, {
                    Analytics.customEvent("redeem_corporate_error")
                    dialog.dismiss()
                    SafeMaterialDialog(activity)?.show {
                        title(R.string.error)
                        message(R.string.workout_corporate_error)
                        positiveButton{
                            Router.route(activity, "plan")
                        }

                    }
                })
            }
            negativeButton()
            // The mask watcher is attached before the dialog is shown, once per dialog instance,
            // so the typed digits are formatted from the first keystroke.
            onPreShow { dialog ->
                val inputField = dialog.getInputField()
                inputField.addTextChangedListener(MaskUtil.insert(inputField, MaskUtil.MaskType.CPF))
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK for the Google Fit sign-in request is handled. It marks the Google Fit
        // row stored in rowView as connected by offering "disconnect". Every other result is ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                GoogleFitManager.REQUEST_OAUTH_REQUEST_CODE -> setRowValue(
                        rowView!!,
                        activity?.getString(R.string.disconnect) ?: ""
                )
            }
        }
    }

    /**
     * Shows the same confirmation with retry wording and passes itself again as the callback. Each
     * failed logout can open another retry dialog, with no limit.
     */
    internal fun createRetryLogOutMessage() {
        SafeMaterialDialog(activity)?.show {
            title(R.string.logout___)
            message(R.string.logout_retry_confirmation)
            positiveButton(R.string.yes) {LogoutHelper.logout(appCompatActivity) { createRetryLogOutMessage() }}
            negativeButton(R.string.no)
        }
    }

    /**
     * Matches the register call in onCreateView. Without it, the next onCreateView would register
     * a second time, and EventBus throws for a subscriber that is already registered.
     */
    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    override fun getScreenNameRes(): Int {
        return R.string.screen_settings
    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, so Router can start UI work. Any
     * access level change while the view exists sends the user to "plan".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AccessLevelUpdateEvent) {
        Router.route(activity, "plan")
    }

    companion object {
        /**
         * Starts MainActivity; it does not show this fragment directly.
         */
        fun open(activity: AppCompatActivity) {
            activity.startActivity(Intent(activity, MainActivity::class.java))
        }
    }


    /**
     * Returns at once unless FLAG_DEBUGGABLE is set in applicationInfo.flags, so release builds
     * show no debug section. Otherwise it appends a "Debug" header and four rows, each with a
     * listener that keeps a reference to this fragment.
     */
    private fun addDebugRows() {
        if (activity!!.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return
        addHeader(0, "Debug")
        addRow("In-app screen", showDivisor = true, clickListener = DebugInAppRowListener(this))
        addRow("Firebase ID", showDivisor = true, clickListener = DebugFirebaseIdRowListener(this))
        addRow("Firebase token", showDivisor = true, clickListener = DebugFirebaseTokenRowListener(this))
        addRow("Audio training map", clickListener = DebugAudioRowListener(this))
    }

}
