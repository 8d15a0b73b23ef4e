/*
 * Sends each app event to two analytics services at once: Answers receives custom or typed events,
 * and Firebase Analytics receives events carrying a Bundle of parameters, with purchases also
 * going to Redirapp. Each public method builds both payloads from its arguments and sends them
 * immediately. The only stored state is the lazily created Firebase instance behind the firebase
 * getter, which also pushes the logged-in profile to Firebase and Crashlytics on every access.
 * Some methods pass names through NMUtil.slug before using them as event or parameter names, while
 * others concatenate raw keys into event names.
 */
package br.com.qualerio.progress.analytics

import android.app.Activity
import android.os.Bundle

import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.data.preferences.FreeUserPreferences
import br.com.qualerio.progress.util.NMUtil

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.AddToCartEvent
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.InviteEvent
import com.crashlytics.android.answers.LoginEvent
import com.crashlytics.android.answers.PurchaseEvent
import com.crashlytics.android.answers.ShareEvent
import com.crashlytics.android.answers.SignUpEvent
import com.crashlytics.android.answers.StartCheckoutEvent
import com.google.firebase.analytics.FirebaseAnalytics

import java.math.BigDecimal
import java.util.Currency

import sdk.com.redirapp.Redirapp

import timber.log.Timber

object Analytics {

    /**
     * Declared lateinit so creation can wait until the application context exists; only the getter
     * reads it, after checking isInitialized, because reading it unassigned throws.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Each access creates the instance on first use and, while logged in, pushes the profile id and
     * email again before the event is sent.
     */
    private val firebase: FirebaseAnalytics
        get() {
            if (!::firebaseAnalytics.isInitialized) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(WorkoutApplication.getContext())
            }

            if (AuthPreferences.isLogged()) {
                // The id and email come from three separate getProfile() calls, and each result is
                // null-safe.
                firebaseAnalytics.setUserId(AuthPreferences.getProfile()?.id)
                Crashlytics.setUserIdentifier(AuthPreferences.getProfile()?.id)
                Crashlytics.setUserEmail(AuthPreferences.getProfile()?.email)
            }
            return firebaseAnalytics
        }


    //log custom event with custom attribute

    fun customEventWithParameters(eventName: String, parameters: HashMap<String, String>) {
        Timber.tag("TN-Analytics").d("Custom with Params: $eventName [${NMUtil.slug(eventName)}]")
        val event = CustomEvent(NMUtil.slug(eventName))
        val bundle = Bundle()

        for (entry in parameters.entries) {
            val key = NMUtil.slug(entry.key)
            // Truncation happens after slugging, so a value whose slug is 130 characters keeps
            // only its first 100; the slug is recomputed for the length check and again for the
            // result.
            val value = if (NMUtil.slug(entry.value).length > 100) NMUtil.slug(entry.value).substring(0, 100) else NMUtil.slug(entry.value)

            Timber.tag("TN-Analytics").d("[$key] = $value")
            // The same key and value go into both payloads, so Answers and Firebase receive
            // identical attributes.
            event.putCustomAttribute(key, value)
            bundle.putString(key, value)
        }

        Answers.getInstance().logCustom(event)
        // Here the event name is slugged for both services, unlike customEvent, which gives
        // Answers the raw name.
        firebase.logEvent(NMUtil.slug(eventName), bundle)
    }

    fun openApp(){

        // Fixed names on both services, with no slugging and no parameters.
        Answers.getInstance().logCustom(CustomEvent("Open App"))

        firebase.logEvent("open_app", Bundle())
    }

    /**
     * Grava um evento Sign up no Crashlytics e no Firebase
     * @param method - Nome do método
     */
    fun signUp(method: String) {

        // Success is hard-coded to true, so this should be called only after sign-up has actually
        // succeeded.
        Answers.getInstance().logSignUp(SignUpEvent()
                .putMethod(method)
                .putSuccess(true))

        val bundle = Bundle()

        bundle.putString("method", method)

        // Uses Firebase's predefined sign-up event name, so the method parameter lands in the
        // standard "method" slot.
        firebase.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle)

    }

    fun login(method: String) {
        // As with signUp, success is always reported as true.
        Answers.getInstance().logLogin(LoginEvent()
                .putMethod(method)
                .putSuccess(true))

        val bundle = Bundle()
        bundle.putString("method", method)
        firebase.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)

    }

    /**
     * Método para fazer log de um compartilhamento
     * @param method - Nome do método
     */
    fun share(method: String) {
        // The Firebase event "share" is also written by logShareEvent, which uses a "key"
        // parameter instead of "method".
        Answers.getInstance().logShare(ShareEvent().putMethod(method))

        val bundle = Bundle()
        bundle.putString("method", method)

        firebase.logEvent("share", bundle)
    }

    /**
     * Método para fazer log de um convite
     * @param method - Nome do método
     */
    fun invite(method: String) {
        Answers.getInstance().logInvite(InviteEvent()
                .putMethod(method))

        val bundle = Bundle()
        bundle.putString("method", method)

        // Fixed event name "invite"; the method string is stored unslugged.
        firebase.logEvent("invite", bundle)
    }


    /**
     * Método para fazer log de uma compra
     * @param sku - Sku do plano
     * @param currency - Código da moeda
     * @param price - Valor (0 quando nulo)
     * @param fromEvent - Origem da compra
     * @param screenVersion - Versão da tela
     */
    fun purchase(sku: String?, currency: String?, price: Double?, fromEvent: String = "", screenVersion: Int = -1) {
        Timber.tag("purchaseTag").d("purchase! => " + sku)

        // This preference side effect runs before any logging, so it still takes effect if a later
        // call throws.
        FreeUserPreferences.setHoursToSubscribe()
        val bundle = Bundle()

        // A null price becomes 0.0 for Firebase, the Answers item price and Redirapp, but the
        // purchaseAlt attribute below receives the raw nullable price.
        bundle.putDouble("price", price?: 0.0)
        bundle.putString("plan", sku)
        bundle.putString("source", fromEvent)
        bundle.putString("screenVersion", screenVersion.toString())

        firebase.logEvent("purchase", bundle)

        // Currency.getInstance throws for a null or unknown ISO 4217 code. By then the Firebase
        // purchase event has already been sent, while the Answers and Redirapp calls are skipped.
        Answers.getInstance().logPurchase(PurchaseEvent()
                .putCurrency(Currency.getInstance(currency))
                .putItemPrice(BigDecimal.valueOf(price?: 0.0))
                .putItemId(sku))

        // A second Answers event that carries the source and screen version, which the typed
        // PurchaseEvent has no fields for.
        val event = CustomEvent("purchaseAlt")
        event.putCustomAttribute("plan", sku)
        event.putCustomAttribute("source", fromEvent)
        event.putCustomAttribute("screenVersion", screenVersion)
        event.putCustomAttribute("value", price)

        Answers.getInstance().logCustom(event)

        Redirapp.logPurchase(price ?: 0.0, currency, sku)

    }

    fun logAddToCart(name: String, value: Double = 0.0, source: String = "", screenVersion: Int = -1) {
        // Every add-to-cart also logs a start-checkout event with no attributes.
        Answers.getInstance().logStartCheckout(StartCheckoutEvent())
        Answers.getInstance().logAddToCart(AddToCartEvent()
                .putItemName(name)
                .putItemPrice(BigDecimal(value.toString())))

        val bundle = Bundle()
        bundle.putString("item_name", name)
        bundle.putString("source", source)
        bundle.putString("screenVersion", screenVersion.toString())
        bundle.putDouble("price", value)


        firebase.logEvent("add_to_cart", bundle)

    }

    /**
     * Método para gravar um log de evento customizado
     */
    fun customEvent(eventName: String) {
        Timber.tag("NM-Analytics").d("Custom : %s - %s", eventName, NMUtil.slug(eventName))
        Answers.getInstance().logCustom(CustomEvent(eventName))

        // A null bundle sends the event with no parameters. Answers gets the raw name while
        // Firebase gets the slug.
        firebase.logEvent(NMUtil.slug(eventName), null)
    }


    fun customEventWithParameter(eventName: String, parameter: String) {
        // Passing null makes the parameter name fall back to "customParameter".
        customEventWithStringParameterName(eventName, parameter, null)
    }

    fun customEventWithStringParameterName(eventName: String, parameter: String, parameterName: String? = null) {
        val eName = NMUtil.slug(eventName)
        val p = NMUtil.slug(parameter)
        // Only a non-null name is slugged; otherwise the fixed default is used as is.
        val pName = parameterName?.let { NMUtil.slug(it) } ?: "customParameter"

        val event = CustomEvent(eName)
        event.putCustomAttribute(pName, p)

        Answers.getInstance().logCustom(event)

        val bundle = Bundle()
        bundle.putString(pName, p)

        firebase.logEvent(eName, bundle)

    }

    fun customEventWithNumberParameter(eventName: String, parameter: Number) {
        val eName = NMUtil.slug(eventName)

        val event = CustomEvent(eName)
        // Answers keeps the Number as given, but Firebase receives a double, so an Int 3 is logged
        // there as 3.0.
        event.putCustomAttribute("value", parameter)

        Answers.getInstance().logCustom(event)

        val bundle = Bundle()
        bundle.putDouble("value", parameter.toDouble())

        firebase.logEvent(eName, bundle)

    }

    fun logNewOnboarding(id: String) {
        Timber.tag("onb_state_log").d(id)

        val event = CustomEvent("New Onboarding")
        event.putCustomAttribute("id", id)

        // The id is concatenated without slugging, so it must already be valid inside an event
        // name on both services.
        val event2 = CustomEvent("onb_$id")

        Answers.getInstance().logCustom(event)
        Answers.getInstance().logCustom(event2)

        val bundle = Bundle()
        bundle.putString("id", id)

        firebase.logEvent("new_onboarding", bundle)
        // The per-id event is sent without parameters, next to the generic "new_onboarding" event
        // that carries the id.
        firebase.logEvent("onb_$id", null)
    }

    fun logStartStopWatchEvent(exerciseKey: String) {
        val event = CustomEvent("Start StopWatch")
        event.putCustomAttribute("key", exerciseKey)

        Answers.getInstance().logCustom(event)

        val bundle = Bundle()
        bundle.putString("key", exerciseKey)
        // The stopwatch and exercise methods below share one pattern: a fixed event name plus a
        // single "key" parameter.
        firebase.logEvent("start_stopwatch", bundle)
    }

    fun logStopStopWatchEvent(exerciseKey: String) {
        val event = CustomEvent("Stop StopWatch")
        event.putCustomAttribute("key", exerciseKey)

        Answers.getInstance().logCustom(event)

        val bundle = Bundle()
        bundle.putString("key", exerciseKey)
        firebase.logEvent("stop_stopwatch", bundle)
    }

    fun logExerciseEvent(exerciseKey: String) {
        val event = CustomEvent("Log Exercise")
        event.putCustomAttribute("key", exerciseKey)

        Answers.getInstance().logCustom(event)

        val bundle = Bundle()
        bundle.putString("key", exerciseKey)
        firebase.logEvent("log_exercise", bundle)
    }

    fun logOpenCardEvent(key: String) {
        val event = CustomEvent("Open Card")
        event.putCustomAttribute("key", key)

        Answers.getInstance().logCustom(event)

        val bundle = Bundle()
        bundle.putString("key", key)
        firebase.logEvent("open_card", bundle)
    }

    fun logShareEvent(key: String) {
        val event = CustomEvent("Share")
        event.putCustomAttribute("key", key)

        Answers.getInstance().logCustom(event)

        val bundle = Bundle()
        bundle.putString("key", key)
        firebase.logEvent("share", bundle)
        // The user property is set to "true" on every call and is never cleared here.
        firebase.setUserProperty("shared", "true")
    }

    fun logPopUpSeenEvent(key: String) {
        val event = CustomEvent("Popup")
        event.putCustomAttribute("key", key)

        // Pairs a generic "popup" event holding the key with a per-key event name, matching
        // logNewOnboarding.
        val event2 = CustomEvent("popup_$key")

        Answers.getInstance().logCustom(event)
        Answers.getInstance().logCustom(event2)

        val bundle = Bundle()
        bundle.putString("key", key)
        firebase.logEvent("popup", bundle)
        firebase.logEvent("popup_$key", null)
    }

    fun logBlockedFeature(fragmentId: String) {
        // The fragment id becomes part of the event name only, with no attributes, on both
        // services.
        val event2 = CustomEvent("blocked_$fragmentId")

        Answers.getInstance().logCustom(event2)
        firebase.logEvent("blocked_$fragmentId", null)
    }

    fun logBlockedFeatureClicked(fragmentId: String) {
        val event2 = CustomEvent("blocked_clicked_$fragmentId")

        Answers.getInstance().logCustom(event2)
        // Same naming scheme as logBlockedFeature, with a "blocked_clicked_" prefix.
        firebase.logEvent("blocked_clicked_$fragmentId", null)
    }

    fun logVideoException(
            activity: Activity, action: String, e: Exception, hashMap: HashMap<String, String>? = null) {

        // The Activity's simple class name identifies the screen where the video failed.
        val frame = activity::class.java.simpleName;
        val parameters = HashMap<String, String>()

        parameters["frame"] = frame
        parameters["action"] = action
        // Records the exception's cause, not the exception itself. When there is no cause, the
        // string "null" is stored.
        parameters["cause"] = e.cause.toString()

        // Caller entries are added last, so they overwrite frame, action or cause if they use the
        // same keys.
        hashMap?.let { parameters.putAll(it) }

        Analytics.customEventWithParameters("video_exception", parameters)
        // A second event encodes frame, action and cause in its name. Answers receives the raw
        // name, and customEvent slugs it for Firebase.
        Analytics.customEvent("v_e_${frame}_${action}_" + e.cause)
    }
}
