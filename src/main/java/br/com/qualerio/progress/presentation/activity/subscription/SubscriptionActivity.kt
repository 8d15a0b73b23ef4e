/*
 * Shows the subscription plans described through the presenter, priced with Google Play Billing
 * details, and lets the user buy one. onCreate reads the caller's extras, builds the presenter and
 * loads the screen description. mountScreen then fetches store details for the listed ids and
 * inflates one card per plan. Tapping a card copies that plan's price, currency, sku, period name
 * and type into fields and starts the purchase flow. The billing client reports back through
 * onPurchasesUpdated, which sends the receipt and, on success, tracks it with those fields.
 * isSyncWithServer blocks back navigation and repeat uploads while a receipt is in flight.
 */
package br.com.qualerio.progress.presentation.activity.subscription

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.SubscriptionScreen
import br.com.qualerio.progress.data.model.events.AccessLevelUpdateEvent
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.presenters.SubscriptionPresenter
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.NMUtil
import br.com.qualerio.progress.util.SubscriptionManager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.NumberFormat
import java.util.Currency
import java.util.Date

import kotlinx.android.synthetic.main.activity_subscription.*

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class SubscriptionActivity : BaseActivity(), PurchasesUpdatedListener {

    lateinit var presenter: SubscriptionPresenter
    lateinit var subscriptionScreen: SubscriptionScreen
    /**
     * Set true when a receipt upload starts and reset only when it fails; while true, back presses
     * are ignored and further purchase updates are dropped.
     */
    private var isSyncWithServer: Boolean = false
    /**
     * Built when the activity is constructed, with the application context and this activity as
     * listener, so purchase results arrive in onPurchasesUpdated.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(WorkoutApplication.context).setListener(this).build()
    // Divisor applied to the price in micros for each billing period
    private val hashtablePeriods: HashMap<String, Float> = hashMapOf(Pair("P1W", 1000000F), Pair("P1M", 1000000F), Pair("P3M",3000000F),Pair("P6M",6000000F),Pair("P1Y",12000000F))
    /**
     * Holds the last tapped plan's price in major units, e.g. 29900000 micros becomes 29.9, and is
     * read later when the purchase is tracked.
     */
    private var price = 0.0
    private var sku = "sku"
    private var currency = "BRL"
    /**
     * Taken from the FROM_URI extra and stays empty when it is absent; it becomes part of
     * analytics event names.
     */
    private var fromUri = ""
    private var subscriptionPeriod = ""
    private var type = ""
    /**
     * Taken from the Router.SUBS_FROM_EVENT extra and passed unchanged to the Analytics purchase
     * and add-to-cart calls.
     */
    private var subsFromEvent = ""


    companion object {
        /**
         * Intent extra key read in onCreate to learn where the screen was opened from.
         */
        const val FROM_URI = "fromactivity"
        const val TAG = "NM_SUBSCRIPTION"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        // With no extras, fromUri and subsFromEvent keep their empty defaults, so the event below
        // is logged as "inapp_activity_from_".
        val extras = intent.extras
        if (extras != null) {
            if (extras.containsKey(FROM_URI)) {
                fromUri = extras.getString(FROM_URI) ?: ""
            }
            if(extras.containsKey(Router.SUBS_FROM_EVENT)){
                subsFromEvent = extras.getString(Router.SUBS_FROM_EVENT) ?: ""
            }
        }

        Analytics.customEvent("inapp_activity_from_$fromUri")
        Timber.tag(TAG).d("inapp_from_$fromUri")

        val uiScheduler = AndroidSchedulers.mainThread()
        val threadExecutor = ThreadExecutor(Schedulers.io())
        // The presenter must exist before loadSubscriptionScreen runs, and onDestroy relies on it
        // too, because the lateinit property is read there.
        presenter = SubscriptionPresenter(threadExecutor, PostThreadExecutor(uiScheduler))
        setupToolbar()
        loadSubscriptionScreen()
        textViewSubsTerms.setOnClickListener {
            Router.route(this, "webview/http://terms.example/termos-e-condicoes-de-uso/")
        }
    }

    /**
     * Acts only on an OK code with a non-null list, while no upload is running and the activity is
     * not finishing, and only the first purchase is sent. On success it tracks, posts
     * AccessLevelUpdateEvent and finishes, leaving the flag true so back stays blocked until the
     * activity closes.
     */
    fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null && !isSyncWithServer && !isFinishing) {
            isSyncWithServer = true
            loadingSubsLayout.visibility = View.VISIBLE
            val purchase = purchases.first()
            Timber.tag("SKU_TEST").d(purchase.originalJson)
            // Stores the purchase's string form as the receipt before the upload begins.
            AuthPreferences.setReceipt(purchase.toString())
            presenter.sendInAppReceipt(purchase, object : Callback<Void> {
                override fun onResponse(call: Call<Void>?, response: Response<Void>?) {
                    // Price, currency, period and type come from the fields set by the last card
                    // tap, not from the purchase itself.
                    trackPurchase(this@SubscriptionActivity, purchase, price, currency, subscriptionPeriod, type)
                    Analytics.purchase(purchase.skus[0], currency, price, subsFromEvent)
                    EventBus.getDefault().post(AccessLevelUpdateEvent())
                    finish()
                }

                override fun onFailure(call: Call<Void>?, t: Throwable?) {
                    isSyncWithServer = false
                    // The retry resends the same purchase with this same callback object, so it
                    // ends in these same handlers.
                    handleRequestError(t, this@SubscriptionActivity, false, onRetry = {
                        presenter.sendInAppReceipt(purchase, this)
                    })
                }
            })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar arrow goes through onBackPressed, so it also obeys the block during a
            // receipt upload.
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            else -> return false
        }
    }

    /**
     * While a receipt is being sent, back does nothing.
     */
    override fun onBackPressed() {
        if (!isSyncWithServer) {
            super.onBackPressed()
        }
    }

    private fun loadSubscriptionScreen() {
        // On success the screen description is stored and the plans are built; on error the retry
        // calls this method again from the start.
        presenter.getSubscriptionInfos({ subscriptionResponse ->
            subscriptionScreen = subscriptionResponse
            progressBarSubs.visibility = View.GONE
            mountScreen()
        },
                { error ->
                    handleRequestError(error, this, onRetry = {
                        loadSubscriptionScreen()
                    })
                })
    }


    @SuppressLint("InflateParams")
    private fun mountScreen() {
        // Guards against running before a screen description has arrived; that case shows an error
        // whose retry reloads.
        if (this::subscriptionScreen.isInitialized) {
            // An empty store detail list is handled as an error, and its retry reloads the whole
            // screen.
            presenter.getSubscriptionListDetails(billingClient, subscriptionScreen.subscriptionIds) { subsList ->
                if (subsList.isNotEmpty()) {
                    progressBarSubs.visibility = View.GONE
                    textViewSubsTitle.text = subscriptionScreen.title
                    textViewSubsSubTitle.text = subscriptionScreen.subtitle
                    // Adds one text row per argument string, in list order, before the plan cards.
                    subscriptionScreen.arguments.forEach {
                        val argument = layoutInflater.inflate(R.layout.item_subscription_argument, null)
                        argument.findViewById<TextView>(R.id.textViewArgument).text = it
                        containerSubs.addView(argument)
                    }
                    subsList.forEachIndexed { i, element ->
                        val subscriptionId = element.sku
                        val subscriptionItemView = layoutInflater.inflate(R.layout.item_subscription, null)
                        // Only the first plan in the returned list gets a white title on the
                        // secondary background.
                        if (i == 0) {
                            subscriptionItemView.findViewById<TextView>(R.id.textViewItemSubsTitle).setTextColor(resources.getColor(R.color.white))
                            subscriptionItemView.findViewById<LinearLayout>(R.id.layoutItemSubsName).background = resources.getDrawable(R.color.my_secondary)
                        }
                        subscriptionItemView.findViewById<TextView>(R.id.textViewItemSubsTitle).text = formatNameSubscription(element.subscriptionPeriod)
                        // Shows the per-month price from formatMonthlyValue; the line below shows
                        // the full store price string.
                        subscriptionItemView.findViewById<TextView>(R.id.textViewItemSubsPrice).text = formatMonthlyValue(element.priceAmountMicros,element.subscriptionPeriod,element.priceCurrencyCode)
                        subscriptionItemView.findViewById<TextView>(R.id.textViewItemSubsPriceDesc).text = resources.getString(R.string.subs_desc, element.price)
                        // Each handler captures its own element and overwrites the shared fields,
                        // so a later purchase result is tracked with whichever card was tapped
                        // last.
                        subscriptionItemView.findViewById<CardView>(R.id.cardSubs).setOnClickListener {
                          price = element.priceAmountMicros / 1000000.0
                          currency = element.priceCurrencyCode
                          sku = element.sku
                            subscriptionPeriod = formatNameSubscription(element.subscriptionPeriod)
                            type = element.type
                            Timber.tag(TAG).d(currency)
                            Timber.tag(TAG).d(price.toString())
                            Analytics.customEvent("${sku}_clicked_from_$fromUri")

                            val eventValue: MutableMap<String, Any> = HashMap()
                            eventValue[AFInAppEventParameterName.DATE_A] = NMUtil.dateFormat(Date())
                            eventValue[AFInAppEventParameterName.REVENUE] = price
                            // REVENUE carries the full numeric price, while PRICE carries the
                            // formatted per-month text shown on the card.
                            eventValue[AFInAppEventParameterName.PRICE] = formatMonthlyValue(element.priceAmountMicros,element.subscriptionPeriod,element.priceCurrencyCode)
                            eventValue[AFInAppEventParameterName.DESCRIPTION] = sku
                            eventValue[AFInAppEventParameterName.REGSITRATION_METHOD] = "subscribe"
                            AppsFlyerLib.getInstance().trackEvent(this, AFInAppEventType.ADD_TO_CART, eventValue)
                            Analytics.logAddToCart(sku, price, subsFromEvent)
                            Timber.tag(TAG).d("APPSFLYER ADD_TO_CART: $eventValue")

                            // subscriptionId was read from the same element's sku, so it equals
                            // the sku set above.
                            SubscriptionManager.startSubscribe(billingClient, this, subscriptionId)
                        }
                        containerSubs.addView(subscriptionItemView)
                    }
                } else {
                    handleRequestError(null, this, onRetry = {
                        loadSubscriptionScreen()
                    })
                }
            }
        } else {
            handleRequestError(null, this, onRetry = {
                loadSubscriptionScreen()
            })
        }
    }

    /**
     * Finds the period's divisor by scanning the map and divides the micros by it. Example: P3M
     * with 29970000 micros gives 29970000 / 3000000 = 9.99. P1W and P1M both divide by 1000000, so
     * a weekly price is shown as a full week's price. An unknown period returns an empty string.
     */
    private fun formatMonthlyValue(valueInMicros: Long, periodName : String, priceCurrencyCode : String) : String{
        for (key in  hashtablePeriods.entries){
            if(key.key == periodName){
                // Grouping and symbol placement follow the device's default locale, while the
                // currency comes from the store's code.
                val format = NumberFormat.getCurrencyInstance().apply {
                    currency = Currency.getInstance(priceCurrencyCode)
                }
                return format.format(valueInMicros.div(key.value))
            }
        }
        return ""
    }

    /**
     * Maps the store's ISO 8601 period codes to plan name strings. Any other code gives "Pro",
     * which then also becomes the tracked subscription period.
     */
    private fun formatNameSubscription(periodName : String): String{
       when(periodName){
           "P1W" -> return resources.getString(R.string.weekly_plan)
           "P1M" -> return resources.getString(R.string.monthly_plan)
           "P3M" -> return resources.getString(R.string.quarterly_plan)
           "P6M" -> return resources.getString(R.string.semi_annual_plan)
           "P1Y" -> return resources.getString(R.string.annual_plan)
       }
        return "Pro"
    }

    private fun setupToolbar() {
        // Only when an action bar exists does it get an empty title and a back arrow that acts as
        // home.
        setSupportActionBar(toolbarSubs)
        val actionBar = supportActionBar

        if (actionBar != null) {
            val iconHome = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)

            actionBar.title = ""
            actionBar.setHomeAsUpIndicator(iconHome)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
    }

    override fun onDestroy() {
        // Releases the presenter before the activity's own teardown.
        presenter.destroy()
        super.onDestroy()
    }

    override fun onPurchasesUpdated(p0: BillingResult, p1: MutableList<Purchase>?) {
        // Billing callback that passes only the response code on to the older overload.
        onPurchasesUpdated(p0.responseCode, p1)
    }
}

/**
 * Tells AppsFlyer of a purchase whose receipt the server took, with the price, currency, period and
 * type of the plan that was tapped.
 */
internal fun trackPurchase(context: Context, purchase: Purchase, price: Double, currency: String, subscriptionPeriod: String, type: String) {
    // Note the keys: af_validated holds the plan name, af_payment_info_available holds the sku
    // type, and af_description holds the whole sku list.
    val eventValue: MutableMap<String, Any> = HashMap()
    eventValue["af_price"] = price
    eventValue["af_currency"] = currency
    eventValue["af_validated"] = subscriptionPeriod
    eventValue["af_description"] = purchase.skus
    eventValue["af_payment_info_available"] = type
    eventValue["af_date_a"] = NMUtil.dateFormat(Date())
    AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.PURCHASE, eventValue)
}
