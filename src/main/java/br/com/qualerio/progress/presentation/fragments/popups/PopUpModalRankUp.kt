/*
 * Shows a rank-up popup: it reads a serialized Popup from the fragment arguments, fills the title,
 * description and image, and animates the root layout with a circular reveal. On first creation it
 * waits for a global layout pass, so the root has a measured size, before filling the views and
 * animating. The next button and back press run the same toggle. When the root is already visible,
 * the toggle shrinks it and then removes the fragment. Detaching then notifies the host through
 * PopupFinish. The host must be a PopupActivity and AuthPreferences must hold a profile, or
 * onViewCreated throws.
 */
package br.com.qualerio.progress.presentation.fragments.popups

import android.animation.Animator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.Popup
import br.com.qualerio.progress.data.model.Profile
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.presentation.activity.popup.PopupActivity
import br.com.qualerio.progress.presentation.activity.popup.PopupFinish
import br.com.qualerio.progress.presentation.base.BasePopUp
import br.com.qualerio.progress.presentation.base.ScreenFragment
import br.com.qualerio.progress.util.extensions.load
import timber.log.Timber
import kotlin.math.hypot

class PopUpModalRankUp : ScreenFragment(), BasePopUp {

    /**
     * Assigned in onViewCreated and read in onDetach to report that the popup ended.
     */
    private lateinit var popupFinish : PopupFinish
    /**
     * Set by readBundle only when arguments exist; handlePopup reads it.
     */
    private lateinit var popUp: Popup
    private var profile: Profile? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_popup_level_up, null)
    }

    override fun readBundle(bundle: Bundle?) {
        bundle?.let {
            // A missing entry under POP_UP_SERIAL makes the cast throw.
            popUp = it.getSerializable(Popup.POP_UP_SERIAL) as Popup
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        try {
            // Any other host type is rethrown as a ClassCastException whose message names the
            // activity.
            popupFinish = activity!! as PopupActivity
        } catch (e: ClassCastException) {
            throw ClassCastException(activity!!.toString() + " must implement PopupFinish")
        }

        // Throws if no profile is stored.
        profile = AuthPreferences.profile!!
        readBundle(this.arguments)

        // Skipped after recreation, so a restored fragment neither refills its views nor replays
        // the reveal.
        if (savedInstanceState == null) {
            val viewToReveal = requireView().findViewById<ConstraintLayout>(R.id.layoutLevelUpRoot)
            viewToReveal.viewTreeObserver?.apply {
                if (!isAlive) {
                    return@apply
                }
                // Runs after layout, when width and height are known; a reveal started earlier
                // would get a zero radius and centre.
                addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        handlePopup()
                        circularReveal(requireView().findViewById(R.id.layoutLevelUpRoot), requireView().findViewById(R.id.layoutLevelUpRoot))
                        // Unregistering here makes the fill and reveal happen once, not on every
                        // later layout pass.
                        requireView().findViewById<ConstraintLayout>(R.id.layoutLevelUpRoot).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        }

        // The button is looked up through the activity, so it is found anywhere in the activity's
        // view hierarchy.
        activity?.findViewById<Button>(R.id.buttonLevelUpNext)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                circularReveal(requireView().findViewById(R.id.layoutLevelUpRoot), requireView().findViewById(R.id.layoutLevelUpRoot))
            }
        })
    }

    override fun handlePopup() {
        loadPopupImage(popUp.imageUrl)
        requireView().findViewById<TextView>(R.id.textViewLevelUpDesc).text = popUp.text
        requireView().findViewById<TextView>(R.id.textViewLevelUpTitle).text = popUp.title
    }

    override fun loadPopupImage(imageUrl: String) {
        if (imageUrl.isNullOrBlank() || imageUrl.count() <= 0) {
            requireView().findViewById<ImageView>(R.id.imageViewLevelUp).setImageResource(R.drawable.egg)
        } else {
            requireView().findViewById<ImageView>(R.id.imageViewLevelUp).load(imageUrl, R.drawable.egg)
        }
    }

    // Reveals the view if hidden; otherwise hides it and removes this fragment when the animation ends.
    private fun circularReveal(viewToReveal: View, viewContainer: View) {
        // The circle starts at the view centre; a 1080x1920 view gives centre (540, 960).
        val centerX = viewContainer.width / 2
        val centerY = viewContainer.height / 2
        val animator: Animator
        if (viewToReveal.visibility != View.VISIBLE) {
            // The end radius is the full diagonal, about 2202 for 1080x1920, which covers every
            // corner from the centre.
            animator = ViewAnimationUtils.createCircularReveal(
                viewToReveal, centerX, centerY, 0f,
                hypot(viewContainer.width.toDouble(), viewContainer.height.toDouble())
                    .toInt().toFloat()
            )
            // Made visible before the animation starts so the growing circle is drawn.
            viewToReveal.visibility = View.VISIBLE
        } else {
            animator = ViewAnimationUtils.createCircularReveal(
                viewToReveal,
                centerX,
                centerY,
                hypot(
                    viewContainer.width.toDouble(),
                    viewContainer.height.toDouble()
                ).toInt().toFloat(),
                0f
            )
            animator.addListener(object : Animator.AnimatorListener{
                override fun onAnimationRepeat(animation: Animator?) {
                }

                // Hiding and then removing the fragment leads to onDetach, which calls
                // onPopUpFinish.
                override fun onAnimationEnd(animation: Animator?) {
                    viewToReveal.visibility = View.GONE
                    activity?.supportFragmentManager?.beginTransaction()?.remove(this@PopUpModalRankUp)?.commit()
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                    Timber.tag("OnFire").d("Animation Started")
                }

            })
        }
        // Both directions last 300 ms.
        animator.duration = 300
        animator.start()
    }

    override fun onDetach() {
        // Notifies the host before the framework detaches the fragment.
        popupFinish.onPopUpFinish()
        super.onDetach()
    }

    override fun onBackPress() {
        // Back press uses the same toggle, so it closes the popup with the shrinking animation
        // when the root is visible.
        circularReveal(requireView().findViewById(R.id.layoutLevelUpRoot), requireView().findViewById(R.id.layoutLevelUpRoot))
    }

    companion object {

        /**
         * Stores the popup under the key that readBundle reads back.
         */
        fun newInstance(popUp: Popup): ScreenFragment {
            val args = Bundle()
            args.putSerializable(Popup.POP_UP_SERIAL, popUp)
            val fragment = PopUpModalRankUp()
            fragment.arguments = args
            return fragment
        }

    }

    override fun getScreenNameRes(): Int {
        return R.string.popup_modal_fire_fragment
    }

}
