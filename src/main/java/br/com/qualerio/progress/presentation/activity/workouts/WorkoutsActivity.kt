/*
 * Shows one training's workouts, loaded by the id passed in the intent extras, and sends taps
 * either to the subscription screen or to a workout-loading route. onCreate reads the extras,
 * builds the presenter and adapter, registers on EventBus, and calls downloadContent only when the
 * training id is non-empty. downloadContent fills the header, list and start button from the
 * presenter's success callback. onResume reloads when shouldReload is set, and an
 * AccessLevelUpdateEvent reloads after a 500 ms delay on handlerDelay. onDestroy clears that
 * handler, the presenter and the EventBus registration.
 */
package br.com.qualerio.progress.presentation.activity.workouts

import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager

import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.LibraryItem
import br.com.qualerio.progress.data.model.events.AccessLevelUpdateEvent
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.base.showLoadingLayout
import br.com.qualerio.progress.presentation.presenters.LibraryPresenter
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.presentation.view.adapter.WorkoutsAdapter
import br.com.qualerio.progress.util.extensions.load
import br.com.qualerio.progress.util.extensions.extractHtml

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_workouts.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WorkoutsActivity : BaseActivity() {

    companion object {
        /**
         * Extra key for the training id that downloadContent requests and that the workout routes
         * are built from.
         */
        const val TRAINING_ID_EXTRAS = "trainingIdExtras"
        /**
         * Extra key for an optional serialized LibraryItem that supplies the header image, title,
         * key and sellGroup.
         */
        const val LIBRARY_EXTRAS = "libraryExtras"
    }

    internal var adapter: WorkoutsAdapter? = null
    /**
     * When null, the header image and title come from the downloaded training instead.
     */
    internal var libraryItem: LibraryItem? = null
    private var presenter: LibraryPresenter? = null
    /**
     * When true, the next onResume hides the start button and downloads the training again;
     * onResume then resets it to false.
     */
    private var shouldReload = false
    /**
     * Holds the delayed reload posted by onEvent, so onDestroy can cancel it.
     */
    private val handlerDelay = Handler()
    /**
     * An empty id means no download is started in onCreate.
     */
    private var trainingId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workouts)
        intent.extras?.let { extras ->
            if (extras.containsKey(TRAINING_ID_EXTRAS)) {
                extras.getString(TRAINING_ID_EXTRAS)?.let {
                    trainingId = it
                } ?: run {
                    trainingId = ""
                }
            }

            if (extras.containsKey(LIBRARY_EXTRAS)) {
                // The key is checked before the value is read, and the value is cast straight to
                // LibraryItem.
                libraryItem = extras.getSerializable(LIBRARY_EXTRAS) as LibraryItem
            }
        }
        // The loading layout stays up until a successful getTraining callback hides it.
        showLoadingLayout(true)
        // The toolbar starts transparent with its title hidden; setupToolbarTitleListener switches
        // both as the page scrolls.
        wktToolbar.background = null
        wktToolbarBack.visibility = View.VISIBLE
        wktToolbarTitle.visibility = View.GONE
        wktToolbarBack.setOnClickListener { onBackPressed() }

        setupToolbarTitleListener()
        presenter = LibraryPresenter(
                ThreadExecutor(Schedulers.io()),
                PostThreadExecutor(AndroidSchedulers.mainThread())
        )
        // Registration lets onEvent receive AccessLevelUpdateEvent on the main thread, until
        // onDestroy.
        EventBus.getDefault().register(this)
        // A tapped workout opens the subscription screen only when it is locked and the user is
        // not premium. The tags use the library key, so key "abc" gives "workouts_on_abc_click"
        // and "itemWorkoutsabc". Otherwise the tap routes to the workout loader.
        adapter = WorkoutsAdapter(this) {
            if (it.locked && !AuthPreferences.getIsPremium()) {
                val bundle = Bundle()
                bundle.putString(Router.SUBSCRIPTION_EXTRA, "workouts_on_${libraryItem?.key}_click")
                bundle.putString(Router.SUBS_FROM_EVENT, "itemWorkouts${libraryItem?.key}")
                libraryItem?.sellGroup?.let {
                    bundle.putString(Router.SUBS_REMOTE_ID, it)
                }
                Router.route(this, "subscription", bundle)
            } else {
                // Audio GPS trainings use a separate loading route; both routes take the training
                // id and the workout id.
                if (it.type == "audio_training_gps") {
                    val url = "loadingAudioWorkout/$trainingId/${it.id}"
                    Router.route(this, url)
                } else {
                    val url = "loadingWorkout/$trainingId/${it.id}"
                    Router.route(this, url)
                }
            }
        }
        recyclerWorkouts.adapter = adapter
        recyclerWorkouts.layoutManager = LinearLayoutManager(this)
        setupToolbar()
        // Setting the header from the library item before the download lets it show while content
        // loads.
        libraryItem?.let { libItem ->
            imageViewWorkouts.load(libItem.imageUrl)
            supportActionBar?.title = libItem.name
        }
        if (trainingId.isNotEmpty()) downloadContent()
    }

    private fun setupToolbarTitleListener() {
        // On every scroll, the toolbar title shows only once textWorkoutTitle is no longer visible
        // inside the scroll container's bounds. At that point the toolbar also gets a dark
        // background.
        scrollContainerWorkout.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ ->
            val scrollBounds = Rect()
            scrollContainerWorkout.getHitRect(scrollBounds)
            if (textWorkoutTitle.getLocalVisibleRect(scrollBounds)) {
                wktToolbarTitle.visibility = View.INVISIBLE
                wktToolbar.background = null
            } else {
                wktToolbar.background = ContextCompat.getDrawable(this, R.color.almost_black)
                wktToolbarTitle.visibility = View.VISIBLE
            }
        })
    }

    override fun onResume() {
        super.onResume()
        if(shouldReload) {
            // The button is hidden so the previous training's action cannot be tapped while the
            // reload runs; the success callback shows it again.
            startWorkout.isVisible = false
            downloadContent()
        }
        shouldReload = false

    }

    internal fun downloadContent() {
        // Clearing the texts first keeps stale content from showing behind the loading layout.
        textDescriptionWorkouts.text = ""
        textWorkoutTitle.text = ""
        wktToolbarTitle.text = ""
        showLoadingLayout(true)
        presenter?.getTraining(trainingId, onSuccessWithButtonText = { training, buttonTxt ->
            if (libraryItem == null) {
                imageViewWorkouts.load(training.imageUrl)
                supportActionBar?.title = training.name
            }
            adapter?.updateWorkouts(training)

            textDescriptionWorkouts.text = training.details.extractHtml()
            textDescriptionWorkouts.movementMethod = LinkMovementMethod.getInstance()
            textWorkoutTitle.text = training.name
            wktToolbarTitle.text = training.name
            showLoadingLayout(false)
            scrollContainerWorkout.scrollTo(0, 0)
            val workoutIndex = if (training.nextWorkout > training.workouts.size-1) {
                training.workouts.size-1
            } else {
                training.nextWorkout
            }
            startWorkout.text = buttonTxt
            startWorkout.isVisible = true
            startWorkout.setOnClickListener {
                try {
                    // Same lock rule as a list tap, but the event tag uses the training key and no
                    // SUBSCRIPTION_EXTRA is added.
                    if (training.workouts[workoutIndex].locked && !AuthPreferences.getIsPremium()) {
                        val bundle = Bundle().apply {
                            putString(Router.SUBS_FROM_EVENT, "buttonWorkout${training.key}")
                            libraryItem?.sellGroup?.let {
                                putString(Router.SUBS_REMOTE_ID, it)
                            }
                        }
                        Router.route(this, "subscription", bundle)
                    } else {
                        // These routes take the id from the downloaded training, not from the
                        // trainingId field.
                        if (training.type == "audio_training_gps") {
                            val workoutId = training.workouts[workoutIndex].id
                            Router.route(
                                this,
                                "loadingAudioWorkout/${training.id}/$workoutId"
                            )
                        } else {
                            val workoutId = training.workouts[workoutIndex].id
                            Router.route(this, "loadingWorkout/${training.id}/$workoutId")
                        }
                    }
                }catch (er: IndexOutOfBoundsException) {
                    handleRequestError(activity = this)
                }
            }
        })
    }

    private fun setupToolbar() {
        supportActionBar?.run {
            setBackArrowColor()
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            title = ""
        }
    }

    private fun setBackArrowColor(color: Int = R.color.white) {
        // Sets the back-arrow drawable as the action bar's up indicator.
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // The action bar's home button behaves like the back button.
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // Cancelling handlerDelay here keeps a pending reload from onEvent from running after the
        // activity is destroyed.
        presenter?.destroy()
        handlerDelay.removeCallbacksAndMessages(null)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AccessLevelUpdateEvent) {
        // The loading layout appears right away, while the reload itself waits 500 ms.
        showLoadingLayout(true)
        handlerDelay.postDelayed({
        // Once the activity is finishing, the delayed reload is skipped.
        if (!isFinishing) {
            runOnUiThread {
                downloadContent()
            }
        }
    }, 500)
    }

}
