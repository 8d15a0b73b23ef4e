/*
 * Shows a popup's image in a panel that opens and closes with a circular reveal, then tells the
 * hosting PopupActivity when it is gone. newInstance stores the Popup in the arguments, and
 * onViewCreated reads it back. On first creation only, it waits for the first layout pass, so
 * sizes are known, then loads the image and grows the panel. The same circularReveal call
 * collapses the panel when it is already visible, from the close button or a back press. The
 * animation end removes the fragment, and the resulting onDetach calls onPopUpFinish on the host.
 */
package br.com.qualerio.progress.presentation.fragments.popups

import android.animation.Animator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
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

open class PopUpModalFire : ScreenFragment(), BasePopUp {

    override fun getScreenNameRes() = R.string.popup_modal_fire_fragment

    private lateinit var profile: Profile

    private lateinit var popUp: Popup
    private lateinit var popupFinish: PopupFinish

    /**
     * A null bundle leaves popUp unset, so the later handlePopup would throw. A bundle without the
     * key throws at the cast.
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
    ): View? = inflater.inflate(R.layout.modal_fire, null)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Assigning a PopupActivity to a PopupFinish field needs PopupActivity to implement it. A
        // host of any other class fails here with a message naming the activity.
        popupFinish = try {
            activity as PopupActivity
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement PopupFinish")
        }

        // The !! throws NullPointerException when no profile is stored, so a saved profile is a
        // precondition for showing this popup.
        profile = AuthPreferences.getProfile()!!

        readBundle(arguments)

        // After a recreation with saved state, the image load and the opening reveal are not run
        // again.
        if (savedInstanceState == null) {

            val vto = requireView().findViewById<FrameLayout>(R.id.layoutModalFireRoot).viewTreeObserver
            vto.let {
                if (it.isAlive) {
                    it.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        // Runs after measurement, so the container's width and height are real
                        // when the reveal center is computed. Without the removal below, every
                        // later layout would toggle the panel again.
                        override fun onGlobalLayout() {
                            handlePopup()
                            circularReveal(this@PopUpModalFire.requireView().findViewById(R.id.layoutModalFire),
                                this@PopUpModalFire.requireView().findViewById(R.id.layoutModalFireRoot))
                            // Remove listener to keep from getting called all the time.
                            this@PopUpModalFire.requireView().findViewById<FrameLayout>(R.id.layoutModalFireRoot).viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    })
                }
            }
        }

        // The close button is looked up through the activity's view tree rather than this
        // fragment's view.
        activity?.findViewById<ImageView>(R.id.imageViewModalFireClose)?.setOnClickListener {
            circularReveal(this@PopUpModalFire.requireView().findViewById(R.id.layoutModalFire),
                this@PopUpModalFire.requireView().findViewById(R.id.layoutModalFireRoot))
        }
    }

    override fun handlePopup() {
        loadPopupImage(popUp.imageUrl)
    }

    override fun loadPopupImage(imageUrl: String) {
        // isBlank already covers the empty string. A blank URL shows the badge drawable directly.
        if (imageUrl.isBlank() || imageUrl.isEmpty()) {
            requireView().findViewById<ImageView>(R.id.imageViewModalFireAvatar).setImageResource(R.drawable.badge)
        } else {
            requireView().findViewById<ImageView>(R.id.imageViewModalFireAvatar).load(imageUrl, R.drawable.badge)
        }
    }

    /**
     * The panel is toggled by its current visibility. For a 1080x1920 container the center is
     * (540, 960), and endRadius is hypot(1080, 1920) ≈ 2202.9, truncated to 2202. That is the full
     * diagonal, so the circle covers the whole container.
     */
    private fun circularReveal(viewToReveal: View, viewContainer: View) {

        val centerX = viewContainer.width/2
        val centerY = viewContainer.height/2
        val endRadius = Math.hypot(viewContainer.width.toDouble(), viewContainer.height.toDouble()).toInt()

        val anim: Animator =
            if (viewToReveal.visibility != View.VISIBLE) {
                ViewAnimationUtils.createCircularReveal(
                    viewToReveal,
                    centerX, // Center X Cords
                    centerY, // Center Y Cords
                    0f,
                    endRadius.toFloat()
                ).apply {
                    // Made visible before start so the growing circle is drawn from radius 0.
                    viewToReveal.visibility = View.VISIBLE
                }
            } else {
                // Declare a new anim and perform this in the reverse order
                ViewAnimationUtils.createCircularReveal(
                    viewToReveal,
                    centerX, // Center X Cords
                    centerY, // Center Y Cords
                    endRadius.toFloat(),
                    0f
                ).apply {
                    addListener(object : Animator.AnimatorListener {

                        override fun onAnimationRepeat(animation: Animator?) {}

                        // Hiding the panel and removing the fragment happen only once the shrink
                        // has finished, so the animation is seen to the end.
                        override fun onAnimationEnd(animation: Animator?) {
                            viewToReveal.visibility = View.GONE
                            activity?.let{
                                it.supportFragmentManager.beginTransaction().remove(this@PopUpModalFire).commit()
                            }

                        }

                        override fun onAnimationCancel(animation: Animator?) {}

                        override fun onAnimationStart(animation: Animator?) {
                            Timber.tag("OnFire").d("Animation Started")
                        }

                    })
                }
            }
            // Both directions last 300 ms.
            anim.duration = 300
            anim.start()
    }

    /**
     * Runs on every detach, not only after the close animation, so the host is told the popup
     * finished in any case.
     */
    override fun onDetach() {
        popupFinish.onPopUpFinish()
        super.onDetach()
    }

    /**
     * Back press plays the same toggle as the close button, collapsing the panel while it is
     * visible.
     */
    override fun onBackPress() {
        circularReveal(requireView().findViewById(R.id.layoutModalFire),
            requireView().findViewById(R.id.layoutModalFireRoot))
    }

    companion object {
        /**
         * The Popup goes in through the arguments Bundle, which readBundle reads back under the
         * same key, so it is restored along with the fragment.
         */
        fun newInstance(popUp: Popup): ScreenFragment {

            val bundle = Bundle().apply {
                putSerializable(Popup.POP_UP_SERIAL, popUp)
            }

            return PopUpModalFire().apply {
                arguments = bundle
            }
        }
    }
}
