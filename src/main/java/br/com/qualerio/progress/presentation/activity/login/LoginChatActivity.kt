/*
 * Runs a chat-style login and onboarding flow: a presenter exchanges LoginMessageRequest steps
 * with this activity, and each successful reply's messages are appended to a RecyclerView one by
 * one, followed by an input widget chosen from the step's id and type. The current step is kept in
 * requestData. The password dialog and the Google Fit path write the user's reply into
 * requestData.message.answer, stage the user's bubble in messageToAdd and call requestNextStep,
 * which sends requestData back through the presenter. handleMessage then shows the staged bubble
 * and schedules the next batch. Reply metadata JSON is read for an auth token, a user id and a
 * plan feature flag, which are stored in preferences, while extras from the starting intent decide
 * whether a logged-in user skips straight to the main screen.
 */
package br.com.qualerio.progress.presentation.activity.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import br.com.qualerio.progress.R
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.ChatMessage
import br.com.qualerio.progress.data.model.requests.Answers
import br.com.qualerio.progress.data.model.requests.LoginMessageRequest
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.data.preferences.FeaturesPreferences
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.hideKeyboard
import br.com.qualerio.progress.presentation.base.showKeyboard
import br.com.qualerio.progress.presentation.presenters.LoginChatPresenter
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.presentation.view.adapter.LoginChatAdapter
import br.com.qualerio.progress.presentation.view.dialog.LoginChatEditText
import br.com.qualerio.progress.presentation.view.dialog.LoginChatEditText.ChatInputType
import br.com.qualerio.progress.util.GoogleFitManager
import br.com.qualerio.progress.util.NMUtil
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import br.com.qualerio.progress.util.extensions.enableDisableView
import br.com.qualerio.progress.util.helpers.LocaleChangeHelper
import br.com.qualerio.progress.util.helpers.OneSignalTagsHelper

import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.setActionButtonEnabled
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.input.input
import com.appsflyer.AppsFlyerLib
import com.onesignal.OneSignal

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_login_chat.*

import org.json.JSONObject

/**
 * Keeps the whole conversation in memory; chatMessages is the list the adapter renders, so every
 * change to it here is paired with an adapter notification.
 */
class LoginChatActivity : AppCompatActivity() {

    /**
     * Created in onCreate and called through two overloads: one with initState and metadata to
     * start a chat, one with requestData to send an answer.
     */
    lateinit var presenter: LoginChatPresenter

    lateinit var adapter: LoginChatAdapter

    /**
     * Read only by showLoadingOnButton, which checks that it is initialized and still attached to
     * a parent before toggling its spinner, so it may be unset or belong to a removed footer.
     */
    lateinit var clickedButtonLayout: View

    /**
     * Created lazily by the first successful reply and reused to stagger every later batch of
     * messages.
     */
    lateinit var messagesHandler: Handler

    /**
     * Last successful reply; showInput, requestNextStep and the metadata checks all require it to
     * be initialized, which is why onResume tests it first.
     */
    lateinit var requestData: LoginMessageRequest

    /**
     * User's own bubble staged by an answer; it is shown and cleared only when the next successful
     * reply arrives, so after a failed request it is still pending.
     */
    internal var messageToAdd: ChatMessage? = null

    /**
     * When non-null, handleMessage calls enableDisableLoading on it as soon as a successful reply
     * arrives.
     */
    internal var loginChatEditText: LoginChatEditText? = null

    /**
     * Set while the tracker buttons are built; its label becomes the user's bubble once the Google
     * Fit permission result comes back OK.
     */
    private var googleFitAnswer: Answers? = null

    /**
     * True when the intent's "volatileChat" extra is set; it keeps logged-in users in the chat and
     * makes back ask for confirmation.
     */
    internal var isVolatile = false

    var chatMessages = mutableListOf<ChatMessage>()

    /**
     * Optional value of the LOGIN_PARTNERS_METADATA extra, sent with the first call of a chat.
     */
    private var metadata: String? = null

    /**
     * Only the first reply carrying both authToken and userId is saved; startFromBeginning does
     * not reset this, so later tokens are ignored for the life of the activity.
     */
    private var isFirstToken = true

    internal var initState = ""

    /**
     * Presenter, adapter and layout manager must exist before startByIntent runs, because
     * startFromBeginning clears the adapter's list and calls the presenter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_chat)

        presenter = LoginChatPresenter(this, ThreadExecutor(Schedulers.io()), PostThreadExecutor(AndroidSchedulers.mainThread()))
        adapter = LoginChatAdapter(chatMessages, this)
        (recycler.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recycler.adapter = adapter
        val layoutManager = LinearLayoutManager(this)
        // Stacking from the end keeps a short conversation at the bottom of the screen, as in a
        // messaging app.
        layoutManager.stackFromEnd = true
        recycler.layoutManager = layoutManager

        setupRestartButton()
        startByIntent(intent)
    }

    /**
     * A new intent restarts the chat; fields are overwritten only when it has extras, so an intent
     * without extras reuses the previous flags, state and metadata.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        startByIntent(intent)
    }

    /**
     * A null intent closes the screen; otherwise the extras are read and either the chat restarts
     * or a logged-in, non-volatile user is sent to the main screen.
     */
    private fun startByIntent(intent: Intent?) {
        if (intent != null) {
            with(intent) {
                extras?.let {
                    isVolatile = it.getBoolean("volatileChat", false)
                    // With the two-argument getString, a missing key yields an empty state, which
                    // startFromBeginning passes on unchanged.
                    initState = it.getString("initState", "")
                    metadata = it.getString("LOGIN_PARTNERS_METADATA")
                }

                // Volatile chats run even for a logged-in user.
                if (AuthPreferences.isLogged() && !isVolatile) {
                    goToMain()
                    finish()
                    return
                }
                startFromBeginning(initState, metadata)
            }

        } else
            finish()
    }

    /**
     * Change language with base context
     */
    override fun attachBaseContext(newBase: Context?) {
        // A null base context is passed through as null instead of being localized.
        super.attachBaseContext(newBase?.let { context ->
            LocaleChangeHelper.setLocale(context)
        })
    }

    override fun onBackPressed() {
        if (isVolatile)
            showQuitMessage()
        else
            super.onBackPressed()
    }

    /**
     * Routes to "plan" with an empty bundle; callers that must leave this screen call finish
     * themselves.
     */
    internal fun goToMain() {
        val bundle = Bundle()
        Router.route(this, "plan", bundle)
    }

    private fun setupRestartButton(){
        imgBtnClose.setOnClickListener(RestartButtonClickListener(this))
    }

    /**
     * Nothing is shown when SafeMaterialDialog returns null; the positive button closes the
     * activity and the negative one runs QuitMessageCallback.
     */
    internal fun showQuitMessage(){
        SafeMaterialDialog()?.run {
            title(R.string.quit)
            message(R.string.are_you_right_message)
            positiveButton(){
                finish()
            }
            negativeButton(click = QuitMessageCallback)
            show()
        }
    }

    /**
     * The close button stays hidden until the user answers once; the list is cleared in place and
     * the adapter notified before the presenter starts a fresh conversation.
     */
    internal fun startFromBeginning(initState: String = "", metadata: String? = null) {
        imgBtnClose.visibility = View.GONE
        hideKeyboard()
        chatMessages.clear()
        adapter.notifyDataSetChanged()
        presenter.performCall(initState, metadata)
    }

    /**
     * Sends the current step back with the answer already written into it, and reveals the close
     * button so the user can restart from here.
     */
    fun requestNextStep() {
        imgBtnClose.visibility = View.VISIBLE
        presenter.performCall(requestData)
    }

    /**
     * Unsuccessful replies are ignored here; for a successful one the old input is removed, the
     * staged bubble shown, the reply stored and its messages scheduled.
     */
    fun handleMessage(data: LoginMessageRequest) {
        if (data.success) {

            // Handler() binds to the looper of the thread that makes this first call.
            if(!::messagesHandler.isInitialized)
                messagesHandler = Handler()

            // Drops the previous step's input so no widget from the old step remains while the new
            // messages play.
            footerView.removeAllViews()
            loginChatEditText?.apply {
                enableDisableLoading()
            }

            // The user's own answer bubble is added before the bot's reply, so it appears directly
            // under the question it answers, and only once.
            messageToAdd?.let { addMessage(it) }
            messageToAdd = null

            // Null or empty step ids are not logged.
            data.message?.id?.also { id ->
                if (id != "")
                    Analytics.logNewOnboarding(id)
            }

            // Stored before any runnable fires, so the delayed showInput reads this reply and not
            // the previous one.
            requestData = data

            var msgDelay = 0

            // Each message is shown two seconds after the previous one, the input after the last one
            data.message.messages?.forEach { message ->
                messagesHandler.postDelayed(HandleMessageRunnable(this, message), 2000L * msgDelay)
                msgDelay++
            }

            // Continuing the example, the input appears at 6000 ms; a reply with no messages shows
            // it at once.
            messagesHandler.postDelayed(HandleShowInputRunnable(this), 2000L * msgDelay)

            verifyAuthTokenInRequest()

            verifyFeatureFlags()

        }
    }

    /**
     * Updates the plan flag only when the reply carries a "plan" key whose value differs from the
     * stored one; metadata that is not a JSON object makes org.json throw.
     */
    private fun verifyFeatureFlags() {
        requestData.message.metadata?.also {
            val jsonMetadata = JSONObject(it)
            if(jsonMetadata.has("plan")) {
                val hasPlanFeature = jsonMetadata.getBoolean("plan")
                if(hasPlanFeature != FeaturesPreferences.planFeature) {
                    FeaturesPreferences.planFeature = hasPlanFeature
                }
            }
        }
    }

    /**
     * Both keys must be present; the token and user id are stored together, once.
     */
    private fun verifyAuthTokenInRequest() {
        requestData.message.metadata?.also {
            val jsonMetadata = JSONObject(it)
            if (jsonMetadata.has("authToken") && jsonMetadata.has("userId")) {
                if(isFirstToken) {
                    val userId = jsonMetadata.getString("userId")
                    AuthPreferences.setAuthToken(jsonMetadata.getString("authToken"))
                    AuthPreferences.setUserId(userId)
                    isFirstToken = false
                }
            }
        }
    }

    /**
     * Not cancelable, so the user has to tap the positive button, which runs
     * RequestErrorDialogAction with this dialog and the activity.
     */
    fun handleRequestError(error : Throwable? = null){
        SafeMaterialDialog()?.run {
            title(R.string.login_chat_unfortunately)
            cancelable(false)
            positiveButton(click = RequestErrorDialogAction(this, this@LoginChatActivity))
            show()
        }
    }

    private fun addMessage(type : Int, message : String){
        chatMessages.add(ChatMessage(type, message, System.currentTimeMillis(),
            System.currentTimeMillis(), System.currentTimeMillis()))
        adapter.notifyItemChanged(chatMessages.size - 2)
        adapter.notifyItemInserted(chatMessages.size - 1)
        recycler.smoothScrollToPosition(chatMessages.size)
    }

    internal fun addMessage(message : ChatMessage){
        chatMessages.add(message)
        // After adding the fifth message (size 5), item 3 is refreshed and item 4 inserted, so the
        // previous bubble can redraw now that it is no longer last.
        adapter.notifyItemChanged(chatMessages.size - 2)
        adapter.notifyItemInserted(chatMessages.size - 1)
        recycler.smoothScrollToPosition(chatMessages.size)
    }

    /**
     * Chooses the next input in order: special step ids, then the step type, then answer buttons
     * if any exist, and free text otherwise.
     */
    internal fun showInput() {
        if(requestData.message.id == "state_login_ready"){

            // On the ready step, push subscription is enabled, tags are sent from the metadata and
            // a single continue button is built instead of an input.
            OneSignal.setSubscription(true)

            OneSignalTagsHelper.searchAndSendTags(requestData.message.metadata.toString())

            configureGoToMain()
            return
        }else if(requestData.message.id == "state_login_plan_not_found" || requestData.message.id == "state_new_user_plan_not_found" || requestData.message.id == "state_plan_not_found" ) {
            Analytics.customEvent("plan_not_found")
        }

        when {
            requestData.message.id == "state_plan_not_found_finish" -> {
                Router.route(this, "client_support")
                finish()
                return
            }
            // A type not listed here falls through to the answers check and then to free text.
            requestData.message.type != null ->
                when(requestData.message.type) {
                    "tracker" -> {
                        showGoogleFitAnswers()
                        return
                    }

                    "height" -> {
                        showTextInput(ChatInputType.HEIGHT)

                        val heightEvent = hashMapOf<String, Any>()

                        // The height step also reports a registration event carrying today's date.
                        heightEvent["af_date_a"] = NMUtil.dateFormat(Date())
                        AppsFlyerLib.getInstance().trackEvent(this@LoginChatActivity, "af_complete_registration", heightEvent)

                        return;
                    }

                    "weight" -> {
                        showTextInput(ChatInputType.WEIGHT)
                        return
                    }

                    "birthdate" -> {
                        showDatePicker()
                        return
                    }

                    "cpf" -> {
                        showTextInput(ChatInputType.CPF)
                        return
                    }

                    "name" -> {
                        showTextInput(ChatInputType.NAME)
                        return
                    }

                    "email" -> {
                        showTextInput(ChatInputType.EMAIL)
                        return
                    }

                    "mobile" -> {
                        showTextInput(ChatInputType.MOBILE)
                        return
                    }

                    "password" -> {
                        showPasswordInput()
                        return
                    }

                    "finish_plan" -> {
                        Router.route(this, "plan")
                        finish()
                        return
                    }

                    "finish_training" -> {
                        // Analytics, push and email updates run before routing, because the
                        // activity finishes right after.
                        prepareToFinish();
                        Router.route(this, "invite_supporters_training")
                        finish()
                        return
                    }

                    "finish" -> {
                        prepareToFinish();
                        Router.route(this, "invite_supporters")
                        finish()
                        return
                    }
                }
        }

        // Steps with at least one answer get buttons; a null or empty list gets a text field.
        if (requestData.message.answers != null && requestData.message.answers!!.isNotEmpty()) {
            showAnswers()
            return
        }

        showTextInput(ChatInputType.TEXT)
    }

    /**
     * Sends the login event and push tags, enables the subscription and stores the email from
     * metadata when present.
     */
    private fun prepareToFinish(){
        val signedUpEvent = hashMapOf<String, Any>()

        signedUpEvent["af_date_a"] = NMUtil.dateFormat(Date());
        AppsFlyerLib.getInstance().trackEvent(this@LoginChatActivity, "af_login", signedUpEvent);

        OneSignalTagsHelper.searchAndSendTags(requestData.message.metadata.toString())
        OneSignal.setSubscription(true)

        // Missing metadata parses as an empty object, so no email is written.
        val jsonMetadata = JSONObject(requestData.message.metadata ?: "{}")
        if (jsonMetadata.has("email"))
            AuthPreferences.updateUserEmail(jsonMetadata.getString("email"))
    }

    /**
     * Builds a footer holding a single button from the first answer, tagged with that answer; its
     * listener receives the button layout.
     */
    private fun configureGoToMain(){
        val message = requestData.message

        val footerlayout = layoutInflater.inflate(R.layout.footer_login_chat_single_choice_buttons, null)

        val layout = footerlayout.findViewById<ViewGroup>(R.id.layout)
        val answers = message.answers

        val layoutButton = layoutInflater.inflate(R.layout.button_rounded_corner, null)
        val msg = answers?.first()?.label
        layoutButton.findViewById<TextView>(R.id.roundedCornerButtonText).text = msg
        layoutButton.findViewById<View>(R.id.roundedCornerButton).tag = answers?.first()

        layoutButton.findViewById<View>(R.id.roundedCornerButton).setOnClickListener (ConfigureGoToMainClickListener(this, layoutButton))

        layout.addView(layoutButton)

        footerView.addView(footerlayout)

        hideKeyboard()
    }

    /**
     * Adds one rounded button per answer, tagged with its Answers object; each listener gets the
     * label, the answer id as next key, the activity and the shared container.
     */
    private fun showAnswers(){
        val message = requestData.message
        val footerlayout = layoutInflater.inflate(R.layout.footer_login_chat_single_choice_buttons, null)

        val layout = footerlayout.findViewById<ViewGroup>(R.id.layout)
        for(answer in message.answers!!) {
            val nextKey = answer.id

            with(layoutInflater.inflate(R.layout.button_rounded_corner, null)) {
                val msg = answer.label
                findViewById<TextView>(R.id.roundedCornerButtonText).text = msg
                findViewById<View>(R.id.roundedCornerButton).tag = answer
                findViewById<View>(R.id.roundedCornerButton).setOnClickListener (AnswerClickListener(this, msg, nextKey, this@LoginChatActivity, layout))
                layout.addView(this)
            }
        }

        footerView.addView(footerlayout)

        hideKeyboard()
    }

    /**
     * Reuses the date footer with only the picker and the send button; the label under the button
     * follows the picker.
     */
    private fun showDatePicker(){
        val footerlayout = layoutInflater.inflate(R.layout.footer_login_date_picker, null)

        val btnMessage = footerlayout.findViewById<Button>(R.id.roundedCornerButton)

        val tvBirthday = footerlayout.findViewById<TextView>(R.id.roundedCornerButtonText)

        val datePicker = footerlayout.findViewById<DatePicker>(R.id.date_picker)

        val layout = footerlayout.findViewById<View>(R.id.buttonLayoutDatePicker)
        // the footer shares its layout with showDateSpinner, whose OK and preview it does not use
        footerlayout.findViewById<View>(R.id.okBtn).visibility = View.GONE
        footerlayout.findViewById<View>(R.id.datePreviewView).visibility = View.GONE

        val maxDate = Calendar.getInstance()
        maxDate.add(Calendar.YEAR, 14)
        datePicker.maxDate = maxDate.timeInMillis

        // The earliest selectable date is 100 years before today.
        val minDate = Calendar.getInstance()
        minDate.add(Calendar.YEAR, -100)
        datePicker.minDate = minDate.timeInMillis

        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // Starts at today; DatePicker months are 0-based, hence the +1 before formatting.
        datePicker.init(year, month, day) {
            _, year, monthOfYear, dayOfMonth -> tvBirthday.text = getDateFormatted(dayOfMonth, monthOfYear + 1, year)
        }

        btnMessage.setOnClickListener (DatePickerClickListener(this, footerlayout, datePicker, tvBirthday))
        // Sets the label once up front, since the init listener fires only when the date changes.
        tvBirthday.text =  getDateFormatted(datePicker.dayOfMonth, datePicker.month + 1, datePicker.year)
        footerView.addView(footerlayout)

        hideKeyboard()
    }

    /**
     * Parses dd/MM/yyyy, then formats the date in the default locale's short style; for example 5,
     * 3, 1990 becomes 5 March 1990, shown as "3/5/90" in a US locale, and the raw text is returned
     * if parsing fails.
     */
    private fun getDateFormatted(day: Int, month: Int, year: Int) : String{
        val initialFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        return try {
            val date = initialFormat.parse("$day/$month/$year")
            DateFormat.getDateInstance(DateFormat.SHORT).format(date)
        }catch(e : ParseException){
            "$day/$month/$year"
        }
    }

    /**
     * Like showAnswers, but the "yes" answer is remembered and gets the Google Fit listener, while
     * the other answers are sent as ordinary replies.
     */
    private fun showGoogleFitAnswers(){
        val message = requestData.message
        val footerlayout = layoutInflater.inflate(R.layout.footer_login_chat_single_choice_buttons, null)

        val layout = footerlayout.findViewById<ViewGroup>(R.id.layout)
        for(answer in message.answers!!) {
            val nextKey = answer.id

            with(layoutInflater.inflate(R.layout.button_rounded_corner, null)) {
                val msg = answer.label
                findViewById<TextView>(R.id.roundedCornerButtonText).text = msg
                findViewById<View>(R.id.roundedCornerButton).tag = answer
                findViewById<View>(R.id.roundedCornerButton).setOnClickListener(
                    if(answer.id == "yes") {
                        googleFitAnswer = answer
                        GoogleFitButtonClickListener(this, this@LoginChatActivity, layout)
                    } else {
                        GoogleFitAnswerClickListener(this, msg, nextKey, this@LoginChatActivity, layout)
                    }
                )
                layout.addView(this)
            }
        }

        footerView.addView(footerlayout)

        hideKeyboard()
    }

    /**
     * Any non-OK result, whatever the request code, resets the button spinner and shows the Google
     * Fit failure toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(resultCode){
            Activity.RESULT_OK ->
                when(requestCode){
                    GoogleFitManager.REQUEST_OAUTH_REQUEST_CODE ->
                        verifyAndContinueGoogleFit(googleFitAnswer!!.label)
                }

            else -> {
                showLoadingOnButton(false)
                Toast.makeText(this, resources.getString(R.string.failed_google_fit), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * On a tracker step the button spinner is reset on return, for example after the Google Fit
     * consent screen closes.
     */
    override fun onResume() {
        super.onResume()
        if(::requestData.isInitialized
            && requestData.message.type == "tracker") {
            showLoadingOnButton(false)
        }

    }

    /**
     * When Fit is connected, the fetched values become the answer and the stored label the user's
     * bubble before the next step is sent; otherwise the spinner is reset and the failure toast
     * shown.
     */
    private fun verifyAndContinueGoogleFit(label : String){
        if(GoogleFitManager.hasGoogleFitnessConnected(this)){
            GoogleFitManager.getGFitHeightWeight(this, object : GoogleFitManager.Companion.OnCompleteGoogleFit {
                override fun onGetDataComplete(values: String) {
                    messageToAdd = ChatMessage(1, label, System.currentTimeMillis(),
                        System.currentTimeMillis(), System.currentTimeMillis())
                    requestData.message.answer = values
                    requestNextStep()
                }
            })
        }else{
            showLoadingOnButton(false)
            Toast.makeText(this, resources.getString(R.string.failed_google_fit), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Creates the chat edit text for the given kind, wires its send button, adds it to the footer,
     * focuses it and opens the keyboard.
     */
    private fun showTextInput(inputType : ChatInputType,
                              mask : String = "", hint : String = ""){
        val text = LoginChatEditText(this, inputType);
        text.buttonMessage.setOnClickListener(TextInputClickListener(this, text))
        text.addToContainer(footerView)
        text.setFocus()
        showKeyboard()
    }

    /**
     * The callback runs on every change because waitForPositiveButton is false, so validity (6 to
     * 20 characters) is tracked as the user types.
     */
    internal fun showPasswordInput(){
        var isValid = false
        SafeMaterialDialog()?.run {
            title(R.string.login_chat_password)
            cancelable(false)
            input(inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
                maxLength = 20, waitForPositiveButton = false) { inputDialog, text ->
                isValid = 6 <= text.length && 20 >= text.length
                if (isValid)
                    inputDialog.getInputField().error = null
                inputDialog.setActionButtonEnabled(WhichButton.POSITIVE, isValid)
            }

            positiveButton(R.string.ok) {
                if (isValid) {
                    // The chat bubble shows a fixed mask while the typed password travels only in
                    // the answer.
                    messageToAdd = ChatMessage(1, "********", System.currentTimeMillis(),
                        System.currentTimeMillis(), System.currentTimeMillis())
                    requestData.message.answer = it.getInputField().text.toString()
                    requestNextStep()
                }else
                    it.getInputField().error = getString(R.string.password_size_error)
            }
            // The positive button starts disabled until the input first becomes valid.
            setActionButtonEnabled(WhichButton.POSITIVE, false)
            show()
        }
    }

    /**
     * Swaps the clicked button's text for its progress bar and disables the whole footer while
     * loading, or restores both.
     */
    internal fun showLoadingOnButton(isLoading: Boolean){

        if(::clickedButtonLayout.isInitialized
            && clickedButtonLayout.parent != null) {
            if (isLoading) {
                clickedButtonLayout.findViewById<TextView>(R.id.roundedCornerButtonText).visibility = View.INVISIBLE
                clickedButtonLayout.findViewById<ProgressBar>(R.id.roundedCornerButtonProgress).visibility = View.VISIBLE
                footerView.enableDisableView(false)
            } else {
                clickedButtonLayout.findViewById<TextView>(R.id.roundedCornerButtonText).visibility = View.VISIBLE
                clickedButtonLayout.findViewById<ProgressBar>(R.id.roundedCornerButtonProgress).visibility = View.GONE
                footerView.enableDisableView(true)
            }
        }
    }

    /**
     * The presenter is released before the activity finishes being destroyed.
     */
    override fun onDestroy() {
        presenter.destroy()
        super.onDestroy()
    }

}
