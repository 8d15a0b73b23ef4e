/*
 * Loads a list of filters for a workout id and forwards the list to the "loading" route. onCreate
 * resolves the id from the launching intent, wires the adapter, then asks FilterPresenter for the
 * list both at start and on each swipe-to-refresh. Each success replaces adapter.filterList, and
 * both the success and error callbacks end the refresh indicator through setIsRefreshing(false).
 * The finish button reads that same adapter list, so it routes only once a load has filled it. The
 * presenter is built in onCreate and released in onDestroy.
 */
package br.com.qualerio.progress.presentation.activity.filter

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.Filter
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.presenters.FilterPresenter
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.presentation.view.adapter.FilterAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_filter.*
import timber.log.Timber
import java.io.Serializable
import java.util.ArrayList

class FilterActivity: BaseActivity() {
    lateinit var presenter: FilterPresenter
    lateinit var adapter: FilterAdapter
    lateinit var workoutId: String

    companion object {
        const val PARAM_TRAINING_FILTERS = "trainingFilters"
        const val PARAM_TRAINING_ID = "trainingID"
        const val PARAM_WORKOUT_ID = "workoutId"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_filter)

        // With no extras or no workoutId key the id stays empty; otherwise the serialized
        // workoutId is used and the toolbar title is set.
        val extras = intent.extras
        if (extras == null || !extras.containsKey(PARAM_WORKOUT_ID)) {
            workoutId = ""
        } else {
            workoutId = extras.getSerializable(PARAM_WORKOUT_ID) as String
            toolbarFilterLayout.findViewById<TextView>(R.id.textViewFilterToolbar).text = getText(R
                    .string.filter_activity_name)
        }

        // A non-null exerciseId extra wins over the value chosen above, e.g. workoutId "a" plus
        // exerciseId "b" gives "b".
        workoutId = intent.getStringExtra("exerciseId") ?: workoutId

        adapter = FilterAdapter(ArrayList<Filter>(), this)
        (recyclerFilter.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recyclerFilter.adapter = adapter
        recyclerFilter.layoutManager = LinearLayoutManager(this)

        presenter = FilterPresenter(
                ThreadExecutor(Schedulers.io()),
                PostThreadExecutor(AndroidSchedulers.mainThread())
        )

        swipeFilter.setOnRefreshListener {
            presenter.performCall(workoutId,
                    {
                        adapter.filterList = it
                        setIsRefreshing(false)
                    }, {
                handleRequestError()
                setIsRefreshing(false)
            })
        }

        buttonFilterFinish.setOnClickListener {
            Timber.tag("NM_DEBUG").d(adapter.filterList.toString())
            // An empty list, including one that was never loaded, goes to the same error handler
            // as a failed request instead of routing.
            if (adapter.filterList.isEmpty()) {
                handleRequestError()
            } else {
                Bundle().apply {
                    // The list is cast to Serializable so it can be put in the bundle and passed
                    // to the loading route along with the id.
                    putSerializable(PARAM_TRAINING_FILTERS, adapter.filterList as Serializable)
                    putString(PARAM_WORKOUT_ID, workoutId)
                    Router.route(this@FilterActivity, "loading", this)
                }
            }
        }

        // Shimmer placeholders cover the list until a callback calls setIsRefreshing(false).
        recyclerFilter.showShimmerAdapter()
        presenter.performCall(workoutId,
                {
                    adapter.filterList = it
                    setIsRefreshing(false)
                }, {
            handleRequestError()
            setIsRefreshing(false)
        })
        setIsRefreshing(true)

        setupToolbar()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbarFilter)
        supportActionBar?.apply {
            setHomeAsUpIndicator(resources.getDrawable(R.drawable.ic_arrow_back))
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow acts as back, but the result from super is still returned.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    fun handleRequestError() {
        // Delegates with no error object, so the handler receives only the activity.
        handleRequestError(null, this)
    }

    fun setIsRefreshing(isRefreshing: Boolean) {
        // Shimmer is only hidden here, never shown, so passing true just turns on the swipe
        // spinner.
        if (!isRefreshing) {
            recyclerFilter.hideShimmerAdapter()
        }
        swipeFilter.isRefreshing = isRefreshing
    }

    override fun onDestroy() {
        presenter.destroy()
        super.onDestroy()
    }
}
