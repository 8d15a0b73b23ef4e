/*
 * Drives the onboarding chat end to end: sign-up, login with a wrong and then a right password,
 * the plan-choice endings, server errors, Google Fit import and restarts. Each step waits for the
 * bot's question and for the matching input in the footer. It then answers by tapping a labelled
 * button, typing in the message field or filling the password dialog, so steps must follow the
 * chat's order. Routes of the form "volatile_chat/<state>" start the chat at that state without
 * the earlier questions. Results are checked on the fake backend's users and requests, on
 * AuthPreferences and on the activity the chat starts when it finishes.
 */
package br.com.qualerio.progress.start

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.presentation.activity.client_support.ClientSupportActivity
import br.com.qualerio.progress.presentation.activity.invite_supporter.InviteSupporterActivity
import br.com.qualerio.progress.presentation.activity.login.LoginChatActivity
import br.com.qualerio.progress.presentation.activity.main.MainActivity
import br.com.qualerio.progress.presentation.router.Router
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class LoginChatTest : AppTest() {

    /**
     * Routes from a bare activity and casts the started screen to the chat, failing if the route
     * opens anything else.
     */
    private fun chat(route: String): LoginChatActivity {
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        Router.route(home, route)
        return next(home) as LoginChatActivity
    }

    /**
     * Pre-order search: the view itself first, then each child subtree in order; null if nothing
     * matches.
     */
    private fun View.find(match: (View) -> Boolean): View? = if (match(this)) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(match) } }

    /**
     * Inputs are looked up inside the footer only, so a view with the same id elsewhere in the
     * chat does not match.
     */
    private fun LoginChatActivity.footer() = findViewById<ViewGroup>(R.id.footerView)

    /** Waits for the bot's [question] and the input below it. */
    private fun LoginChatActivity.asked(question: String, input: Int) =
        waitFor("\"$question\"") { texts(this).contains(question) && footer().findViewById<View>(input) != null }

    /**
     * The label is matched on the button's text child and the click goes to its parent, the
     * rounded button itself; the `!!` fails the test if no button has that label.
     */
    private fun LoginChatActivity.tap(question: String, label: String) {
        asked(question, R.id.roundedCornerButton)
        footer().find { it is TextView && it.id == R.id.roundedCornerButtonText && it.text == label }!!.let { (it.parent as View).performClick() }
    }

    /**
     * Sets the text in the footer's field and presses send; nothing waits after the click, so the
     * next call's wait covers the reply.
     */
    private fun LoginChatActivity.type(question: String, text: String) {
        asked(question, R.id.edtMessage)
        footer().findViewById<EditText>(R.id.edtMessage).setText(text)
        footer().findViewById<View>(R.id.buttonSendMessage).performClick()
    }

    /**
     * The password goes through the showing MaterialDialog rather than the footer: its input field
     * is filled and the positive button is pressed.
     */
    private fun LoginChatActivity.password(question: String, text: String) {
        waitFor("\"$question\"") { texts(this).contains(question) && ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.getInputField().setText(text)
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
    }

    @Test
    fun signUpAnswersEveryInputThenLogsInAndInvitesSupporters() {
        val chat = chat("login_chat")
        chat.tap("Let's get you moving. Are you new here?", "I'm new here")
        chat.type("What's your name?", "Dora Reis")
        chat.type("Nice to meet you, Dora Reis! What's your e-mail?", "dora@example.com")
        chat.type("Your mobile number, please.", "11987654321")
        chat.type("And your CPF? Corporate plans use it.", "11144477735")

        chat.asked("When were you born?", R.id.date_picker)
        // only the chat's own button: the dialog picker's OK and preview are hidden
        assertEquals(View.GONE, chat.footer().findViewById<View>(R.id.okBtn).visibility)
        // DatePicker months count from zero, so month 2 here is stored as 3 in the day/month/year
        // string checked below.
        chat.footer().findViewById<DatePicker>(R.id.date_picker).updateDate(1990, 2, 5)
        // The chat's rounded button submits the picked date, since the picker's own OK is hidden.
        chat.footer().findViewById<View>(R.id.roundedCornerButton).performClick()

        chat.tap("Shall I read your height and weight from Google Fit?", "No, I'll type them")
        chat.type("How tall are you, in cm?", "170")
        chat.type("And your weight, in kg?", "70.5")
        chat.type("What weight would you like to reach, in kg?", "65")

        // the password needs 6 to 20 characters before OK takes it
        waitFor("the password dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.getInputField().setText("abc")
        // Three characters leave the positive button disabled; the valid password is then entered
        // through the same dialog.
        assertFalse(dialog.getActionButton(WhichButton.POSITIVE).isEnabled)
        chat.password("Last step: choose a password.", "secret1")

        waitFor("the invite screen") { chat.isFinishing }
        val user = backend.users.single { it.email == "dora@example.com" }
        // The mobile and CPF come back formatted with separators, the birthdate as day/month/year,
        // and the password exactly as typed.
        assertEquals(listOf("Dora Reis", "(11) 98765-4321", "111.444.777-35", "5/3/1990", "secret1"),
            listOf(user.name, user.mobile, user.cpf, user.birthdate, user.password))
        assertEquals(170 to 70.5f, user.height to user.weight)
        assertEquals(user.token, AuthPreferences.authToken)
        assertEquals("dora@example.com", AuthPreferences.userEmail)
        // The chat shows the password masked and then the closing message; the screen started
        // after finishing is the invite screen.
        assertTrue(texts(chat).containsAll(listOf("********", "All set, Dora Reis! Your training plan is ready.")))
        assertEquals(InviteSupporterActivity::class.java, next(chat).javaClass)
    }

    @Test
    fun wrongPasswordIsRefusedThenTheGoToMainButtonOpensThePlan() {
        val chat = chat("login_chat")
        chat.tap("Let's get you moving. Are you new here?", "I have an account")
        chat.type("What's your e-mail?", "ana@example.com")
        chat.password("And your password?", "wrong-one")
        // After the mismatch message nothing is stored, and Try again leads back to the e-mail
        // question.
        chat.tap("E-mail or password doesn't match.", "Try again")
        assertEquals(null, AuthPreferences.authToken)
        chat.type("What's your e-mail?", "ana@example.com")
        chat.password("And your password?", "ana123")
        chat.tap("Welcome back, Ana Lima!", "Go to my plan")
        // A correct login stores the fixture user's token and id.
        assertEquals(backend.user("u1")!!.token, AuthPreferences.authToken)
        assertEquals("u1", AuthPreferences.userId)
        waitFor("the plan") { shadowOf(chat).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
    }

    @Test
    fun eachPlanFinishRoutesWhereTheChatSays() {
        // The user object returned by login is read again afterwards for the plan the chat saved.
        val eva = login(name = "Eva", email = "eva@example.com", plan = false)
        val done = chat("volatile_chat/state_plan_start")
        done.tap("How many days a week can you train?", "3 days")
        done.tap("What's your level?", "Intermediate")
        waitFor("the plan") { done.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(done).nextStartedActivity.component!!.className)
        // Three days a week become the day indices 0, 2 and 4, and the level is stored in lower
        // case.
        assertEquals(listOf(0, 2, 4) to "intermediate", eva.plan!!.days to eva.plan!!.level)

        // no plan fits: the trainings or the support team
        val trainings = chat("volatile_chat/state_plan_not_found")
        trainings.tap("No plan fits that yet, Eva.", "I'll pick trainings")
        waitFor("the invite screen") { trainings.isFinishing }
        // The trainings answer opens the invite screen in its trainings form, marked by
        // IS_FOR_TRAININGS.
        assertEquals(true, next(trainings).intent.getBooleanExtra(InviteSupporterActivity.IS_FOR_TRAININGS, false))

        val support = chat("volatile_chat/state_plan_not_found")
        support.tap("No plan fits that yet, Eva.", "Talk to the team")
        waitFor("client support") { support.isFinishing }
        assertEquals(ClientSupportActivity::class.java, next(support).javaClass)
    }

    @Test
    fun serverErrorOffersARetryAndBlankAnswersAreNotSent() {
        // Fails the first onboarding call so the chat opens with the error dialog; clearing the
        // failure before pressing positive lets the retry succeed.
        backend.failures["POST /onboarding"] = 500
        val chat = chat("login_chat")
        waitFor("the error") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(texts(dialog.view).contains("Unfortunately something went wrong."))
        backend.failures.clear()
        dialog.getActionButton(WhichButton.POSITIVE).performClick()

        chat.tap("Let's get you moving. Are you new here?", "I'm new here")
        chat.type("What's your name?", "   ")
        settle(seconds = 3)
        // Three onboarding calls are expected: the failed one, the retry and the new-user answer;
        // sending the blank name would make four.
        assertEquals(3, backend.requests.count { it.path == "/onboarding" })
    }

    @Test
    fun googleFitWithoutPlayServicesFailsAndNoTypesTheValues() {
        val chat = chat("volatile_chat/state_tracker")
        chat.tap("Shall I read your height and weight from Google Fit?", "Yes, connect")
        // Without installGoogleFit the connection fails and a toast with failed_google_fit
        // appears, after which the same question is asked again.
        waitFor("the failure") { ShadowToast.getTextOfLatestToast() == chat.getString(R.string.failed_google_fit) }
        chat.tap("Shall I read your height and weight from Google Fit?", "No, I'll type them")
        chat.asked("How tall are you, in cm?", R.id.edtMessage)
        // Choosing to type the values posts the answer "no" as the latest request.
        assertTrue(backend.requests.last().body.contains("\"answer\":\"no\""))
    }

    @Test
    fun googleFitSendsTheHeightAndWeightItHolds() {
        installGoogleFit()
        val now = System.currentTimeMillis()
        // Two weight points, one a day (86,400,000 ms) old and one a minute (60,000 ms) old, and a
        // height of 1.75 m.
        Fitness.history(RuntimeEnvironment.getApplication()).addAll(listOf(
            DataPoint(DataType.TYPE_WEIGHT, mapOf(Field.FIELD_WEIGHT to 74f), now - 86_400_000, now - 86_400_000),
            DataPoint(DataType.TYPE_WEIGHT, mapOf(Field.FIELD_WEIGHT to 72.5f), now - 60_000, now - 60_000),
            DataPoint(DataType.TYPE_HEIGHT, mapOf(Field.FIELD_HEIGHT to 1.75f), now - 60_000, now - 60_000)))
        val chat = chat("volatile_chat/state_tracker")
        chat.tap("Shall I read your height and weight from Google Fit?", "Yes, connect")
        // the latest weight and the height in cm go on, and the chat skips asking for them
        chat.asked("What weight would you like to reach, in kg?", R.id.edtMessage)
        // The answer field is itself JSON text, so it is parsed a second time; 72.5 shows that the
        // newer weight wins, and 175.0 is 1.75 m times 100.
        val answer = JSONObject(JSONObject(backend.requests.last().body).getString("answer"))
        assertEquals(72.5, answer.getDouble("weight"), 0.01)
        assertEquals(175.0, answer.getDouble("height"), 0.01)
        assertTrue(texts(chat).contains("Yes, connect"))
    }

    @Test
    fun closeQuitsTheRoutedChatAndRestartsTheOneOpenedDirectly() {
        val routed = chat("login_chat")
        routed.tap("Let's get you moving. Are you new here?", "I'm new here")
        routed.asked("What's your name?", R.id.edtMessage)
        routed.findViewById<View>(R.id.imgBtnClose).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // A chat reached through the router finishes when the close dialog's positive button is
        // pressed.
        assertTrue(routed.isFinishing)

        val direct = open<LoginChatActivity>()
        direct.tap("Let's get you moving. Are you new here?", "I'm new here")
        direct.asked("What's your name?", R.id.edtMessage)
        direct.findViewById<View>(R.id.imgBtnClose).performClick()
        val discard = ShadowDialog.getLatestDialog() as MaterialDialog
        // the dialog offers Discard and Cancel from the start
        assertEquals(listOf(direct.getString(R.string.discard), direct.getString(R.string.cancel)),
            listOf(WhichButton.POSITIVE, WhichButton.NEGATIVE).map { discard.getActionButton(it).text.toString() })
        // Discarding in a chat opened directly restarts it at the first question, without the
        // earlier answer.
        discard.getActionButton(WhichButton.POSITIVE).performClick()
        direct.asked("Let's get you moving. Are you new here?", R.id.roundedCornerButton)
        assertFalse(texts(direct).contains("What's your name?"))

        // opened directly by a logged-in user, it goes to the plan
        login()
        // After login, opening the chat directly starts the main screen at once.
        assertEquals(MainActivity::class.java.name, shadowOf(open<LoginChatActivity>()).nextStartedActivity.component!!.className)
    }

    @Test
    fun aNewIntentRestartsTheChatWithoutTheLastAnswer() {
        val controller = Robolectric.buildActivity(LoginChatActivity::class.java).setup()
        val chat = controller.get()
        chat.tap("Let's get you moving. Are you new here?", "I'm new here")
        chat.asked("What's your name?", R.id.edtMessage)
        // newIntent delivers a fresh intent to the running activity; the chat must return to its
        // first question and keep no message of type 1.
        controller.newIntent(Intent(chat, LoginChatActivity::class.java))
        chat.asked("Let's get you moving. Are you new here?", R.id.roundedCornerButton)
        assertTrue(chat.chatMessages.none { it.type == 1 })
    }
}
