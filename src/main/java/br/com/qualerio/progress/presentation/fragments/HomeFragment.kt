/*
 * Shows a training home screen that loads library collections through LibraryPresenter and
 * inflates one horizontal card row per collection into containerHome. onViewCreated wires the
 * toolbar, search and log buttons, creates the presenter, starts the first load and registers for
 * EventBus events. loadData clears old rows, shows the loading layout and rebuilds every row from
 * the presenter's success callback; failures go to handleRequestError with a retry. An
 * AccessLevelUpdateEvent triggers a delayed reload, and handlerDelay's pending callbacks are
 * dropped in onDestroy.
 */
package br.com.qualerio.progress.presentation.fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.qualerio.progress.R
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.LibraryItem
import br.com.qualerio.progress.data.model.events.AccessLevelUpdateEvent
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.data.preferences.FreeUserPreferences
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.activity.main.handleLibraryItemClick
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.base.ScreenFragment
import br.com.qualerio.progress.presentation.base.userIsUnauthorized
import br.com.qualerio.progress.presentation.presenters.LibraryPresenter
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.presentation.view.adapter.HomeCollectionsAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import kotlinx.android.synthetic.main.fragment_home.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeFragment : ScreenFragment() {

    /**
     * Created in onViewCreated, so loadData must not run before that point.
     */
    private lateinit var presenter: LibraryPresenter
    private var shouldReload = false
    /**
     * Holds the delayed reload posted by onEvent; onDestroy clears it so no reload fires after the
     * fragment is destroyed.
     */
    private val handlerDelay = Handler()
    /**
     * Flat list of every item across all collections, filled on each successful load and empty
     * until then; it is handed to the search screen.
     */
    private var allTrainings: List<LibraryItem> = arrayListOf()

    override fun getScreenNameRes() = R.string.week

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        activity?.title = getString(R.string.week)
        appCompatActivity?.userIsUnauthorized()
        return inflater.inflate(R.layout.fragment_home, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configClickListenerOnContainer()
        loadingLayout.visibility = View.VISIBLE
        // The presenter must exist before loadData on the next line, since loadData calls it
        // immediately.
        presenter = LibraryPresenter(ThreadExecutor(Schedulers.io()), PostThreadExecutor(AndroidSchedulers.mainThread()))
        loadData()
        EventBus.getDefault().register(this)

        logExerciseButton.setOnClickListener {
            Router.route(activity, "search_exercises")
        }

        wktToolbarOptionImage.setImageResource(R.drawable.ic_activity_history)
        wktToolbarOptionImage.visibility = View.VISIBLE
        wktToolbarOptionImage.setOnClickListener {
            Analytics.customEvent("activities_hist_button")
            Router.route(activity, "chat")
        }
        fabHomeSearch.setOnClickListener {
            val bundle = Bundle()
            // Taps before the first load finishes pass the empty initial list.
            bundle.putSerializable("allTrainingsExtras", allTrainings as Serializable)
            Router.route(activity, "search_trainings", bundle)
            Analytics.customEvent("search_training_button")
        }
        wktToolbarTitle.text = resources.getString(R.string.training_label)
    }


    fun loadData() {
        loadingLayout.visibility = View.VISIBLE
        // Clears rows from any earlier load so a reload does not duplicate the cards.
        containerHome.removeAllViews()
        presenter.getLibrary({ libraryCollections ->
            if (!isAdded) return@getLibrary
            // Two collections with 3 and 2 items give allTrainings of 5 items, in collection
            // order.
            allTrainings = libraryCollections.flatMap { it.items }
            libraryCollections.forEachIndexed { index, libraryCollection ->
                val view =  layoutInflater.inflate(R.layout.item_card_slider, null)
                val title = view.findViewById<TextView>(R.id.textViewCollectionName)
                val recyclerCollection = view.findViewById<RecyclerView>(R.id.recyclerCollection)
                val buttonView = view.findViewById<Button>(R.id.buttonToUnlockPremiumTrainings)
                // Only the first collection offers the subscription button, and only to non-premium users
                if (index == 0) {
                    if (!AuthPreferences.isPremium) {
                        buttonView.visibility = View.VISIBLE
                        buttonView.setOnClickListener {
                            Analytics.customEvent("workouts_subs_click")
                            FreeUserPreferences.setHoursToWorkoutsFirstSubsClick()
                            val bundle = Bundle()
                            bundle.putString(Router.SUBS_FROM_EVENT, "homeFragmet")
                            Router.route(activity, "subscription", bundle)
                        }
                    } else {
                        buttonView.visibility = View.GONE
                    }
                } else {
                    buttonView.visibility = View.GONE
                }
                title.text = libraryCollection.name
                // Each collection scrolls sideways within its own row, while rows stack vertically
                // in containerHome.
                recyclerCollection.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                recyclerCollection.adapter = HomeCollectionsAdapter(activity!!, libraryCollection.items) { item ->
                    activity?.let {
                        // Only forwards the click while an activity is still attached.
                        handleLibraryItemClick(it, item)
                    }
                }
                containerHome.addView(view)
            }
            // The loading layout is hidden and the search button shown only after a successful
            // load, so on error both keep their prior state.
            loadingLayout.visibility = View.GONE
            fabHomeSearch.visibility = View.VISIBLE
        }, { throwable ->
            activity.handleRequestError(throwable, onRetry = { loadData() })
        })
    }

    private fun configClickListenerOnContainer() {
        // Tapping the loading layout acts as a manual retry, swapping the empty text for the
        // progress bar before reloading.
        loadingLayout.setOnClickListener {
            emptyText.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
            loadData()
        }
    }

    override fun onDestroy() {
        presenter.destroy()
        handlerDelay.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Balances the register call in onViewCreated, which runs again for a recreated view.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(@Suppress("UNUSED_PARAMETER") event: AccessLevelUpdateEvent) {
        // Premium button visibility depends on AuthPreferences.isPremium at build time, so the
        // rows are rebuilt when access level changes.
        loadingLayout.visibility = View.VISIBLE
        handlerDelay.postDelayed( {
            // Waits 500 ms before reloading and rechecks isAdded, since the fragment may have been
            // detached during the delay.
            if (isAdded) activity?.runOnUiThread { loadData() } }, 500 )
    }
}
