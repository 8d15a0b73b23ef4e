/*
 * Shows a subscription offer screen built from a LocalInappScreen passed in the arguments, and
 * renders each plan as a card whose button either opens a routed link or starts a Google Play
 * Billing subscription. For in-app plans the presenter loads SKU details. A button click copies
 * price, currency, period and type into fields and then launches the purchase. onPurchasesUpdated
 * later reads those fields for analytics once the receipt reaches the server. isSyncWithServer
 * covers the window between purchase and server reply, blocking repeat receipt sends and back
 * navigation.
 */
package br.com.qualerio.progress.presentation.activity.subscription

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.LocalInappScreen
import br.com.qualerio.progress.data.model.LocalPlan
import br.com.qualerio.progress.data.model.LocalPlanType
import br.com.qualerio.progress.data.model.events.AccessLevelUpdateEvent
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.presenters.SubscriptionPresenter
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.NMUtil
import br.com.qualerio.progress.util.SubscriptionManager
import br.com.qualerio.progress.util.extensions.load

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.NumberFormat
import java.util.Currency
import java.util.Date
import java.util.HashMap

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Acts as the billing listener for its own BillingClient, and as the fragment side of
 * SubscriptionInapp so the hosting activity can forward back presses to it.
 */
class LocalSubscriptionFragment : Fragment(),
    PurchasesUpdatedListener,
    SubscriptionInapp.Fragment {
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?,
    ) {
        // As in SubscriptionActivity: only a successful purchase sends its first receipt, once.
        val act = activity
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null && !isSyncWithServer && act != null && !act.isFinishing) {
            // Set before the asynchronous send so any further billing callbacks are ignored while
            // the receipt is in flight.
            isSyncWithServer = true
            // Only the first purchase in the list is stored and sent.
            val purchase = purchases.first()
            AuthPreferences.setReceipt(purchase.toString())
            presenter.sendInAppReceipt(purchase, object : Callback<Void> {
                override fun onResponse(call: Call<Void>?, response: Response<Void>?) {
                    // price, currency, subscriptionPeriod and type here are the values stored by
                    // the most recent plan button click in mountInappPlan, not values read from
                    // the purchase.
                    trackPurchase(act, purchase, price, currency, subscriptionPeriod, type)
                    Analytics.purchase(purchase.skus[0], currency, price, subsFromEvent, screen.version)
                    EventBus.getDefault().post(AccessLevelUpdateEvent())
                    // Closing the host activity ends the flow after the server has accepted the
                    // receipt and the access-level event has been posted.
                    act.finish()
                }

                override fun onFailure(call: Call<Void>?, t: Throwable?) {
                    // Cleared so back navigation works again, and so a later billing callback can
                    // resend.
                    isSyncWithServer = false
                    // The retry resends the same purchase with this same callback object, so a
                    // later success or failure runs these handlers again.
                    act.handleRequestError(t, act, false, onRetry = {
                        presenter.sendInAppReceipt(purchase, this)
                    })
                }
            })
        }
    }

    /**
     * Filled when a plan button is clicked, and read in onPurchasesUpdated once the purchase is
     * confirmed.
     */
    var price = 0.0
    var screen = LocalInappScreen()
    /**
     * Built at construction from the application context with this fragment as listener, so
     * purchase results arrive in onPurchasesUpdated. It is passed to both the presenter lookup and
     * the purchase launch.
     */
    val billingClient: BillingClient =
        BillingClient.newBuilder(WorkoutApplication.context)
            .setListener(this)
            .build()
    var subsFromEvent: String = ""
    var sku = "sku"
    var currency = "BRL"
    private var fromUri = ""
    var subscriptionPeriod: String = ""
    var type: String = ""
    private var isStopped = false
    // Divisor turning a period's price in micros into a monthly value
    private val hashtablePeriods: HashMap<String, Float> =
        hashMapOf(
            "P1W" to 1000000F,
            "P1M" to 1000000F,
            "P3M" to 3000000F,
            "P6M" to 6000000F,
            "P1Y" to 12000000F
        )
    /**
     * Created in onViewCreated; it must exist before mountScreen runs, because in-app plans query
     * SKU details through it.
     */
    lateinit var presenter: SubscriptionPresenter
    /**
     * True from the moment a successful purchase's receipt starts being sent until that send
     * fails; onBackPress checks it.
     */
    private var isSyncWithServer: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_local_subscription, null)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Requests Remote Config values with a zero cache interval; the fetched values are not
        // activated here.
        FirebaseRemoteConfig.getInstance().fetch(0L)

        // Missing keys leave the defaults in place: an empty event source and an empty
        // LocalInappScreen.
        arguments?.let { args ->
            if (args.containsKey(Router.SUBS_FROM_EVENT)) {
                subsFromEvent =
                    args.getString(Router.SUBS_FROM_EVENT)
                        ?: ""
            }

            if (args.containsKey(SCREEN_EXTRAS)) {
                // Must run before mountScreen so the plans come from the passed screen rather than
                // the default one.
                screen = args.getSerializable(SCREEN_EXTRAS) as LocalInappScreen
            }
        }

        presenter = SubscriptionPresenter(
            ThreadExecutor(Schedulers.io()),
            PostThreadExecutor(AndroidSchedulers.mainThread())
        )

        // The scroll listener goes on before the content is added, so it also covers the plan
        // cards added below.
        setupToolbarTitleListener()

        mountScreen(screen)
    }

    override fun onResume() {
        super.onResume()
        isStopped = false
    }

    override fun onStop() {
        super.onStop()
        isStopped = true
    }

    /**
     * Back is ignored while a receipt is being sent, so the activity cannot close before the
     * server answers.
     */
    override fun onBackPress() {
        if (!isSyncWithServer) {
            activity?.finish()
        }
    }


    private fun setupToolbarTitleListener() {
        // On every scroll it checks whether the header container is still visible. It then asks a
        // host implementing SubscriptionInapp.Activity to show or hide its toolbar; any other host
        // gets no call.
        requireView().findViewById<NestedScrollView>(R.id.scrollLocalPlan)
            .setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                val scrollBounds = Rect()
                requireView()
                    .findViewById<NestedScrollView>(R.id.scrollLocalPlan)
                    .getHitRect(scrollBounds)
                val isVisible = requireView()
                    .findViewById<FrameLayout>(R.id.containerHeaderLocalPlan)
                    .getLocalVisibleRect(scrollBounds)

                (activity as? SubscriptionInapp.Activity)?.showToolbar(
                    isVisible
                )
            }
    }

    private fun mountScreen(screen: LocalInappScreen) {
        // The terms link is routed as a webview path built from the screen's useTermsUrl.
        requireView().findViewById<TextView>(R.id.textViewSubsTerms).setOnClickListener {
            Router.route(activity, "webview/" + screen.useTermsUrl)
        }
        requireView().findViewById<ImageView>(R.id.imageLocalSubscription).load(screen.imageUrl)
        // The image, title and subtitle sections are hidden when their value is null or empty, so
        // an empty screen shows only the plan cards.
        requireView().findViewById<FrameLayout>(R.id.containerImageLocalPlan).visibility =
            if (screen.imageUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.textViewSubsTitle).text = screen.title
        requireView().findViewById<TextView>(R.id.textViewSubsTitle).visibility =
            if (screen.title.isNullOrEmpty()) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.textViewSubsSubTitle).text = screen.subTitle
        requireView().findViewById<TextView>(R.id.textViewSubsSubTitle).visibility =
            if (screen.subTitle.isNullOrEmpty()) View.GONE else View.VISIBLE

        // Cards are appended in list order; an empty plan list leaves the container without cards.
        screen.plans.forEach {
            mountPlan(it)
        }
    }

    /**
     * Inflates one plan card and fills its texts, argument rows and warnings. It wires the button
     * for the plan's type and appends the card to containerSubs.
     */
    private fun mountPlan(localPlan: LocalPlan) {
        val v = layoutInflater.inflate(R.layout.item_inapp_plan, null)

        val textTagLocalPlan = v.findViewById<TextView>(R.id.textTagLocalPlan)
        val textTitleLocalPlan = v.findViewById<TextView>(R.id.textTitleLocalPlan)
        val textPriceDescription = v.findViewById<TextView>(R.id.textPriceDescription)
        val textSubtitleLocalPlan = v.findViewById<TextView>(R.id.textSubtitleLocalPlan)
        val containerArgsLocalPlan = v.findViewById<LinearLayout>(R.id.containerArgsLocalPlan)
        val layoutPriceLocalPlan = v.findViewById<View>(R.id.layoutPriceLocalPlan)
        val textPriceLocalPlan = v.findViewById<TextView>(R.id.textPriceLocalPlan)
        val textPeriodLocalPlan = v.findViewById<TextView>(R.id.textPeriodLocalPlan)
        val containerWarnings = v.findViewById<LinearLayout>(R.id.containerWarnings)
        val containerButtonLocalPlan = v.findViewById<LinearLayout>(R.id.containerButtonLocalPlan)

        val button: Button
        // A best-choice plan gets the primary button style, and every other plan the secondary
        // style.
        if (localPlan.bestChoice) {
            button = layoutInflater.inflate(R.layout.button_primary_wkt, null) as Button
        } else {
            button = layoutInflater.inflate(R.layout.button_secondary_wkt, null) as Button
        }

        button.text = localPlan.cta
        containerButtonLocalPlan.addView(button)

        textTagLocalPlan.text = localPlan.tag
        textTagLocalPlan.visibility = if (localPlan.tag.isNullOrEmpty()) View.GONE else View.VISIBLE

        textPriceDescription.text = localPlan.priceDescription
        textPriceDescription.visibility =
            if (localPlan.priceDescription.isNullOrEmpty()) View.GONE else View.VISIBLE

        textTitleLocalPlan.text = localPlan.title
        textSubtitleLocalPlan.text = localPlan.subTitle
        textPriceLocalPlan.text = localPlan.price
        textPeriodLocalPlan.text = localPlan.period
        // The whole price block, period included, is hidden when the price text is null or empty.
        layoutPriceLocalPlan.visibility =
            if (localPlan.price.isNullOrEmpty()) View.GONE else View.VISIBLE


        localPlan.args.forEach { arg ->
            val itemArgument: View =
                layoutInflater.inflate(R.layout.item_subscription_argument, null)
            val textViewArgument: TextView = itemArgument.findViewById(R.id.textViewArgument)
            textViewArgument.text = arg.label
            val imageViewArgument: ImageView = itemArgument.findViewById(R.id.imageViewArgument)
            // Each argument row shows a check icon when active and the not-have icon otherwise.
            imageViewArgument.setImageResource(if (arg.active) R.drawable.ic_check_grad else R.drawable.ic_not_have)
            containerArgsLocalPlan.addView(itemArgument)
        }

        localPlan.warnings.forEach { warning ->
            val itemArgument: View =
                layoutInflater.inflate(R.layout.item_local_inapp_warning, null)
            itemArgument.findViewById<TextView>(R.id.textTotalPriceSubs).text = warning
            containerWarnings.addView(itemArgument)
        }


        // Only a type equal to LocalPlanType.Plan's string starts in-app billing; any other value,
        // unknown ones included, is treated as a link plan.
        when (localPlan.type) {
            LocalPlanType.Plan.toString() -> mountInappPlan(localPlan, button)
            else -> mountLinkPlan(localPlan, button)
        }

        requireView().findViewById<LinearLayout>(R.id.containerSubs).addView(v)
    }

    private fun mountLinkPlan(localPlan: LocalPlan, button: Button?) {
        val link = localPlan.actionId.replace("wkt://", "").replace("%email%", "${AuthPreferences.userEmail}")
        button?.setOnClickListener {
            Router.route(activity, link, activity?.intent?.extras)
        }
    }

    /**
     * The click listener is attached only when the presenter's SKU lookup returns details, so
     * until then the button does nothing. A null result logs an event and shows the request error,
     * whose retry closes the activity.
     */
    private fun mountInappPlan(localPlan: LocalPlan, button: Button?) {
        presenter.getSubscriptionDetails(
            billingClient,
            localPlan.actionId
        ) { skuDetails ->
            if (skuDetails != null) {
                val sku = skuDetails.sku
                button?.setOnClickListener {
                    // These fields are what onPurchasesUpdated uses for tracking, so they must be
                    // set here before the purchase flow starts.
                    price = (skuDetails.priceAmountMicros / 1000000).toDouble()
                    currency = skuDetails.priceCurrencyCode
                    this@LocalSubscriptionFragment.sku = skuDetails.sku
                    subscriptionPeriod = formatNameSubscription(skuDetails.subscriptionPeriod)
                    type = skuDetails.type
                    Timber.tag("SKU_TEST").d("${this@LocalSubscriptionFragment.sku}_clicked_from_${subsFromEvent}")
                    Analytics.customEvent("${this@LocalSubscriptionFragment.sku}_clicked_from_${subsFromEvent}")
                    val eventValues = HashMap<String, Any>()
                    eventValues[AFInAppEventParameterName.DESCRIPTION] =
                        "${this@LocalSubscriptionFragment.sku}"
                    eventValues[AFInAppEventParameterName.REGISTRATION_METHOD] = "subscribe"
                    // The reported price is the monthly value from formatMonthlyValue, while
                    // REVENUE below uses the stored price field.
                    eventValues[AFInAppEventParameterName.PRICE] = formatMonthlyValue(
                        skuDetails.priceAmountMicros,
                        skuDetails.subscriptionPeriod,
                        skuDetails.priceCurrencyCode!!
                    )
                    eventValues[AFInAppEventParameterName.DATE_A] =
                        NMUtil.dateFormat(Date())
                    eventValues[AFInAppEventParameterName.REVENUE] = price

                    AppsFlyerLib.getInstance()
                        .trackEvent(activity, AFInAppEventType.ADD_TO_CART, eventValues)

                    Analytics.logAddToCart(
                        this@LocalSubscriptionFragment.sku,
                        price,
                        subsFromEvent,
                        screen.version
                    )

                    Timber.tag(TAG).d("APPSFLYER ADD_TO_CART: $eventValues")

                    // The launch uses the sku captured from this plan's details, not the shared
                    // sku field that a different card's click may overwrite.
                    activity?.let { act ->
                        SubscriptionManager.startSubscribe(billingClient, act, sku)
                    }
                }
            } else {
                Analytics.customEvent("local_inapp_no_plan_found")
                activity?.let { act ->
                    act.handleRequestError(
                        activity = act,
                        onRetry = {
                            activity?.finish()
                        }
                    )
                }
            }

        }
    }

    /**
     * Looks up the divisor for the billing period and formats micros divided by it as currency.
     * For example, P3M with 29,970,000 micros gives 29,970,000 / 3,000,000 = 9.99. An unknown
     * period returns an empty string.
     */
    fun formatMonthlyValue(
        valueInMicros: Long,
        periodName: String,
        priceCurrencyCode: String
    ): String {
        for ((period, amount) in hashtablePeriods) {
            if (period == periodName) {
                val instance = NumberFormat.getCurrencyInstance()
                instance.currency = Currency.getInstance(priceCurrencyCode)
                return instance.format(valueInMicros.div(amount))
            }
        }

        return ""
    }

    /**
     * Maps an ISO-8601 billing period to a localized plan name; any period not listed returns the
     * literal "month".
     */
    fun formatNameSubscription(periodName: String): String {
        return when (periodName) {
            "P1W" -> resources.getString(R.string.weekly_plan_local)
            "P1M" -> resources.getString(R.string.monthly_plan_local)
            "P3M" -> resources.getString(R.string.quarterly_plan_local)
            "P6M" -> resources.getString(R.string.semi_annual_plan_local)
            "P1Y" -> resources.getString(R.string.annual_plan_local)
            else -> "month"
        }
    }

    private fun formatCountSubscription(periodName: String): Int {
        return when (periodName) {
            "P1W" -> 1
            "P1M" -> 1
            "P3M" -> 3
            "P6M" -> 6
            "P1Y" -> 12
            else -> 1
        }
    }

    /**
     * Releases the presenter; it relies on onViewCreated having created it first.
     */
    override fun onDestroy() {
        presenter.destroy()
        Timber.d("from $subsFromEvent")
        super.onDestroy()
    }

    companion object {
        const val SCREEN_EXTRAS = "localInappScreenExtras"
        const val FROM_URI = "fromactivity"
        const val TAG = "WKT_LOCAL_SUBSCRIPTION"

        /**
         * Clones the given bundle so the caller's copy is not changed. When bundle is null, args
         * stays null and both the screen and pushId are dropped, so the fragment falls back to its
         * defaults.
         */
        fun newInstance(
            localInappScreen: LocalInappScreen,
            bundle: Bundle?,
            pushId: String? = null
        ): Fragment {
            var args: Bundle? = bundle?.clone() as? Bundle

            args?.putSerializable(SCREEN_EXTRAS, localInappScreen)

            // A non-null pushId is stored under SUBS_FROM_EVENT, replacing any value the cloned
            // bundle carried.
            if (pushId != null) {
                args?.putString(Router.SUBS_FROM_EVENT, pushId)
            }

            val frag = LocalSubscriptionFragment()
            frag.arguments = args
            return frag
        }
    }
}
