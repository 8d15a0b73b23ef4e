/*
 * Shows a badge popup that slides up from below the screen and then slides down and removes
 * itself. newInstance stores a Popup in the arguments, and onViewCreated reads it back. After the
 * first layout pass, onViewCreated fills in the image, title and text, then starts the slide.
 * slideAnimation picks the direction from the panel's visibility. Tapping the container or
 * pressing back runs the same dismissal, and detaching notifies the hosting activity through
 * onPopUpFinish.
 */
package br.com.qualerio.progress.presentation.fragments.popups

import android.animation.Animator
import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

import br.com.qualerio.progress.R
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.Popup
import br.com.qualerio.progress.presentation.activity.popup.PopupActivity
import br.com.qualerio.progress.presentation.activity.popup.PopupFinish
import br.com.qualerio.progress.presentation.base.BasePopUp
import br.com.qualerio.progress.presentation.base.ScreenFragment
import br.com.qualerio.progress.presentation.view.interpolator.BetterBounceInterpolator
import br.com.qualerio.progress.util.extensions.load
import br.com.qualerio.progress.util.getBadgeScreenShotAndShare

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.fragment_popup.*

import timber.log.Timber

class PopupBadge : ScreenFragment(), BasePopUp {

    /**
     * Moves layoutPopup from 1000 px below its place back to 0 over 400 ms, with a bounce
     * interpolator.
     */
    private lateinit var upToCenter: ObjectAnimator
    /**
     * Reverses that move, from 0 to 1000 px, over 300 ms, and is used only for dismissal.
     */
    private lateinit var downToBottom: ObjectAnimator
    internal lateinit var popUp: Popup
    internal lateinit var compositeDisposable: CompositeDisposable
    private lateinit var popupFinish: PopupFinish

    /**
     * popUp is assigned only when a bundle is present, so the fragment relies on the arguments set
     * by newInstance.
     */
    override fun readBundle(bundle: Bundle?) {
        bundle?.let {
            popUp = it.getSerializable(Popup.POP_UP_SERIAL) as Popup
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_popup, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Created here and disposed in onDestroy, which checks isInitialized because the view may
        // never have been created.
        compositeDisposable = CompositeDisposable()

        upToCenter = ObjectAnimator
            .ofFloat(layoutPopup, View.TRANSLATION_Y, 1000f, 0f)
            .setDuration(400)

        upToCenter.interpolator = BetterBounceInterpolator(1, 1.0)
        upToCenter.repeatCount = 0

        downToBottom = ObjectAnimator
            .ofFloat(layoutPopup, View.TRANSLATION_Y, 0f, 1000f)
            .setDuration(300)

        try {
            // The cast result is kept so onDetach can report the end of the popup to the activity.
            popupFinish = activity as PopupActivity

        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement PopupFinish")
        }

        // Must run before the popUp checks below, which read the deserialized Popup.
        readBundle(arguments)

        // Only on a fresh creation; a restored fragment skips the content fill and the entrance
        // slide.
        if (savedInstanceState == null) {
            val viewTreeObserver = layoutPopup.viewTreeObserver
            if (viewTreeObserver.isAlive) {
                viewTreeObserver.addOnGlobalLayoutListener(object :
                    ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The listener removes itself right away, so content is filled and the
                        // slide starts only once, 200 ms after the first layout.
                        handlePopup()
                        layoutPopup.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        Handler().postDelayed({
                            slideAnimation(layoutPopup)
                        }, 200)
                    }

                })
            }
        }

        val containerView = activity?.findViewById<View>(R.id.constraintLayoutContainer)
        // A tap on the activity's container goes through slideAnimation just like the back press.
        containerView?.setOnClickListener {
            slideAnimation(layoutPopup)
        }

        // The share button is made visible only for a popup already seen whose shareable flag is
        // true or null; false leaves the layout's default.
        if (popUp.seen && popUp.shareable == true) {
            buttonSharePopup.visibility = View.VISIBLE
        } else if (popUp.seen && popUp.shareable == null) {
            buttonSharePopup.visibility = View.VISIBLE
        }

        buttonSharePopup.setOnClickListener {
            // Hide the controls so they are not part of the shared screenshot
            buttonSharePopup.visibility = View.GONE
            imageViewPopupClose.visibility = View.GONE
            // The lambda given to getBadgeScreenShotAndShare restores both controls and logs a
            // share event with the popup key.
            getBadgeScreenShotAndShare(activity!!, layoutPopupShare, compositeDisposable) {
                buttonSharePopup.visibility = View.VISIBLE
                imageViewPopupClose.visibility = View.VISIBLE
                Analytics.logShareEvent(popUp.key)
            }
        }
    }

    override fun onDestroy() {
        if (::compositeDisposable.isInitialized) {
            compositeDisposable.dispose()
        }
        super.onDestroy()
    }

    override fun handlePopup() {
        loadPopupImage(popUp.imageUrl)
        textViewPopupTitle.text = popUp.title
        textViewPopupDescription.text = popUp.text
    }

    override fun loadPopupImage(imageUrl: String) {
        // A blank or empty URL shows the badge drawable directly; otherwise load is called with
        // that drawable as its second argument.
        if (imageUrl.isNotBlank()) {
            imageViewPopup.load(imageUrl, R.drawable.badge)
        } else {
            imageViewPopup.setImageResource(R.drawable.badge)
        }
    }

    /**
     * A non-null, visible panel slides down, hides and is removed; a hidden panel slides up and
     * becomes visible. Each slide-down call adds another listener to downToBottom.
     */
    internal fun slideAnimation(layoutPopup: FrameLayout?) {
        if (layoutPopup != null && layoutPopup.visibility == View.VISIBLE) {
            downToBottom.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    layoutPopup.visibility = View.GONE
                    layoutRootPopup.visibility = View.GONE
                    // Removal waits 200 ms and uses commitAllowingStateLoss so it still commits if
                    // the activity state was saved; it then leads to onDetach.
                    Handler().postDelayed({
                        activity
                            ?.supportFragmentManager
                            ?.beginTransaction()
                            ?.remove(this@PopupBadge)
                            ?.commitAllowingStateLoss()
                    }, 200)
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                    Timber.tag("Popup").d("Animation Started")
                }

            })
            downToBottom.start()

        } else {
            upToCenter.start()
            layoutPopup?.visibility = View.VISIBLE
        }
    }

    override fun onDetach() {
        // Runs after the removal in slideAnimation, or whenever the activity drops the fragment.
        popupFinish.onPopUpFinish()
        super.onDetach()
    }

    override fun onBackPress() {
        slideAnimation(layoutPopup)
    }

    override fun getScreenNameRes() = R.string.popup_fragment


    companion object {
        /**
         * Serializes the popup under POP_UP_SERIAL, the key readBundle reads.
         */
        fun newInstance(popUp: Popup): Fragment {
            val bundle = Bundle()
            bundle.putSerializable(Popup.POP_UP_SERIAL, popUp)
            return PopupBadge().apply { arguments = bundle }
        }
    }

}
