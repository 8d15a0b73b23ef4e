/*
 * Shows a queue of popups one at a time, read from the launching intent either as a serialized
 * list or as a single serialized popup. The counter indexes the popup on screen, and handleType
 * chooses how to render it from its style string: a Material dialog for "custom", "update" and
 * "rating", or a fragment in the popup container for the other styles. Dialog buttons and cancels
 * call onPopUpFinish, which is also the PopupFinish entry point; it advances the counter and
 * either renders the next popup or finishes the activity. Ratings are sent as RatingJob instances
 * through the JobManager created in onCreate.
 */
package br.com.qualerio.progress.presentation.activity.popup

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.RatingBar
import androidx.fragment.app.Fragment
import br.com.qualerio.progress.R
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.Popup
import br.com.qualerio.progress.data.model.RatingModel
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.BasePopUp
import br.com.qualerio.progress.presentation.base.enterToImmersiveMode
import br.com.qualerio.progress.presentation.fragments.popups.PopUpModalFire
import br.com.qualerio.progress.presentation.fragments.popups.PopUpModalRankUp
import br.com.qualerio.progress.presentation.fragments.popups.PopupBadge
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import br.com.qualerio.progress.util.extensions.load
import br.com.qualerio.progress.util.jobs.RatingJob
import com.afollestad.materialdialogs.callbacks.onCancel
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.input.input
import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.config.Configuration

class PopupActivity : BaseActivity(), PopupFinish {

    /**
     * Assigned only in onBackPressed, from whatever fragment is currently shown.
     */
    private var basePopup: BasePopUp? = null
    /**
     * Replaced wholesale by the array extra, or given the single popup, before the first popup is
     * rendered.
     */
    private var popupList = mutableListOf<Popup>()
    /**
     * Index of the popup being shown. It reaches popupList.size once every popup has been
     * finished.
     */
    private var counter = 0
    /**
     * Stays null until the first fragment-style popup is shown, and decides whether the next
     * fragment is added or replaced.
     */
    private var mFragment: Fragment? = null
    private lateinit var jobManager: JobManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_popup)

        // Built before any popup is rendered because the rating dialog's callbacks post jobs
        // through it.
        jobManager = JobManager(Configuration.Builder(this).build())

        enterToImmersiveMode()

        // The array key wins when both keys are present. With no extras, finish() is called but
        // execution continues, so the empty list reaches the index check below.
        intent.extras?.also {
            when {
                it.containsKey(Popup.POP_UP_ARRAY_SERIAL) -> popupList = it.getSerializable(Popup.POP_UP_ARRAY_SERIAL) as MutableList<Popup>
                it.containsKey(Popup.POP_UP_SERIAL) -> {
                    val popup = it.getSerializable(Popup.POP_UP_SERIAL) as Popup
                    popupList.add(popup)
                }
            }
        } ?: finish()

        // An empty list makes popupList[0] throw, and the activity finishes without showing
        // anything.
        try {
            handleType(popupList[counter].style)
        } catch (iob: IndexOutOfBoundsException) {
            finish()
        }
    }

    private fun handleType(type: String) {
        // The seen event is logged for every popup, fragment styles included, before it is
        // rendered.
        Analytics.logPopUpSeenEvent(popupList[counter].key)
        when (type) {
            "custom" -> {
                val popup = popupList[counter]
                // The image layout is always inflated but is only attached when imageUrl is not
                // empty.
                val customView = layoutInflater.inflate(R.layout.layout_image_popup_wkt, null)
                val ratingImage = customView.findViewById<ImageView>(R.id.imagePopupWorkout)
                ratingImage.load(popup.imageUrl)

                // A null positive text falls back to the OK string. The negative button is only
                // added when its text is non-null.
                val buttonPositive = popup.textButtonPositive ?: resources.getString(R.string.ok)
                val buttonNegative = popup.textButtonNegative

                SafeMaterialDialog(this@PopupActivity)?.apply {
                    title(text = popup.title)
                    message(text = popup.text)
                    // A null cancelable is treated as true. The same rule at the onCancel check
                    // means a cancel also advances the queue unless cancelable is explicitly
                    // false.
                    cancelable(popup.cancelable ?: true)
                    if (popup.imageUrl.isNotEmpty()) {
                        customView(view = customView)
                    }
                    positiveButton (text = buttonPositive) {
                        // The deep link is started before the queue advances, so the next popup is
                        // rendered behind the launched activity.
                        popup.deepLinkPositive?.let { deepLink ->
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)))
                        }
                        onPopUpFinish()
                        it.dismiss()
                    }
                    buttonNegative?.let { buttonNeg ->
                        negativeButton (text = buttonNeg) {
                            popup.deepLinkNegative?.let { deepLink ->
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)))
                            }
                            onPopUpFinish()
                            it.dismiss()
                        }
                    }
                    if (popup.cancelable!=false) {
                        onCancel {
                            onPopUpFinish()
                            it.dismiss()
                        }
                    }
                    show()
                }
            }
            "update" -> {
                val popup = popupList[counter]
                SafeMaterialDialog(this@PopupActivity)?.apply {
                    title(text = popup.title)
                    message(text = popup.text)
                    cancelable(popup.cancelable ?: true)
                    positiveButton (res = R.string.ok) {
                        // Always opens the store listing for this app's package, whatever the
                        // popup data says.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=br.com.qualerio.progress")))
                        onPopUpFinish()
                        it.dismiss()
                    }
                    if (popup.cancelable!=false) {
                        onCancel {
                            onPopUpFinish()
                            it.dismiss()
                        }
                    }
                    show()
                }
            }
            "rating" -> {
                val popup = popupList[counter]
                val customView = layoutInflater.inflate(R.layout.layout_rating_wkt, null)
                val ratingBar = customView.findViewById<RatingBar>(R.id.ratingWorkout)

                val buttonPositive = popup.textButtonPositive ?: resources.getString(R.string.ok)

                SafeMaterialDialog(this@PopupActivity)?.apply {
                    title(text = popup.title)
                    message(text = popup.text)
                    cancelable(popup.cancelable ?: true)
                    customView(view = customView)
                    positiveButton (text = buttonPositive) {
                        val deepLink = Intent(Intent.ACTION_VIEW)
                        Analytics.customEventWithNumberParameter("rating_user", ratingBar.rating)
                        // The threshold defaults to 4. For example, a rating of 3.5 with a null
                        // threshold takes the comment branch, while 4.0 takes the store branch.
                        // toInt() truncates, so 4.5 is sent as 4.
                        if (ratingBar.rating >= (popup.positiveThreshold ?: 4)) {
                            // A missing positive deep link falls back to the store listing.
                            deepLink.data = Uri.parse(popup.deepLinkPositive ?: "market://details?id=br.com.qualerio.progress")
                            val model = RatingModel(ratingBar.rating.toInt())
                            jobManager.addJobInBackground(RatingJob(model))
                            startActivity(deepLink)
                            onPopUpFinish()
                            it.dismiss()
                        } else {
                            // For low ratings, a second, non-cancelable dialog asks for a comment,
                            // and an empty comment is accepted.
                            SafeMaterialDialog(this@PopupActivity)?.apply {
                                title(R.string.rating_user)
                                message(R.string.rating_user_message)
                                input(waitForPositiveButton = true, allowEmpty = true) { materialDialog, charSequence ->
                                    val model = RatingModel(ratingBar.rating.toInt(), charSequence.toString())
                                    jobManager.addJobInBackground(RatingJob(model))
                                    onPopUpFinish()
                                    it.dismiss()
                                }
                                cancelable(false)
                                // The empty handler gives the input callback its positive button,
                                // which waitForPositiveButton = true waits for.
                                positiveButton{

                                }
                                show()
                            }
                        }
                    }
                    if (popup.cancelable!=false) {
                        onCancel {
                            onPopUpFinish()
                            it.dismiss()
                        }
                    }
                    show()
                }
            }
            "fireup" -> {
                // "fireup" and "firedown" both render PopUpModalFire. mFragment picks replace over
                // add so that the container holds one popup fragment at a time.
                if (mFragment != null) {
                    replaceFragment(PopUpModalFire.newInstance(popupList[counter]))
                } else {
                    createFragment(PopUpModalFire.newInstance(popupList[counter]))
                }
            }
            "rankup" -> {
                if (mFragment != null) {
                    replaceFragment(PopUpModalRankUp.newInstance(popupList[counter]))
                } else {
                    createFragment(PopUpModalRankUp.newInstance(popupList[counter]))
                }
            }
            "firedown" -> {
                if (mFragment != null) {
                    replaceFragment(PopUpModalFire.newInstance(popupList[counter]))
                } else {
                    createFragment(PopUpModalFire.newInstance(popupList[counter]))
                }
            }
            else -> {
                // Any unrecognised style, including an empty one, is shown as PopupBadge.
                when (mFragment) {
                    null -> createFragment(PopupBadge.newInstance(popupList[counter]))
                    else -> replaceFragment(PopupBadge.newInstance(popupList[counter]))
                }
            }
        }
    }

    override fun onPopUpFinish() {
        // Incrementing before finishAnimation means the counter already points at the next popup
        // when it is rendered.
        ++counter
        finishAnimation()
    }

    private fun createFragment(fragment: Fragment) {
        // Nothing is committed once the activity is finishing, which happens for example after an
        // empty list has triggered finish().
        if (!isFinishing) {
            mFragment = fragment
            mFragment?.let {
                supportFragmentManager
                        .beginTransaction()
                        .add(R.id.fragmentContainerPopup, it)
                        .commit()
            }
        }
    }

    private fun replaceFragment(newFragment: Fragment) {
        if (!isFinishing) {
            // Keeps mFragment pointing at the fragment now in the container, which onBackPressed
            // reads.
            mFragment = newFragment
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.fragmentContainerPopup, mFragment!!)
                    .commit()
            invalidateOptionsMenu()
        }
    }

    private fun finishAnimation() {
        // With three popups, finishing the third brings the counter to 3, which equals the size,
        // and the activity closes.
        if (counter == popupList.size) {
            finish()
        } else {
            // Guards the index in case the list becomes shorter than the counter.
            try {
                handleType(popupList[counter].style)
            } catch (iob: IndexOutOfBoundsException) {
                finish()
            }
        }
    }

    override fun onBackPressed() {
        try {
            // The current fragment must be a BasePopUp; any other fragment type is rethrown as a
            // ClassCastException that names it.
            basePopup = mFragment as BasePopUp
        } catch (e: ClassCastException) {
            throw ClassCastException(mFragment?.toString() + " must implement BasePopup")
        }

        // Back presses go to the popup's own onBackPress, so that popup decides whether and how
        // the queue advances.
        basePopup?.let {
            // Da liberdade de escolher o comportamento
            basePopup?.onBackPress()
        } ?: run {
            // Default back handling runs only when no BasePopUp was obtained.
            super.onBackPressed()
        }
    }
}
