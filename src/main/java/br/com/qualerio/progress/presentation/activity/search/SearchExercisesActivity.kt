/*
 * Loads the full exercise list through a presenter that works on the io scheduler and delivers
 * results on the main thread. It then filters that list locally as the user types in the toolbar
 * search view. The full list is kept in exercises, and each query rebuilds results from it. A
 * no-results text is shown whenever the adapter reports an empty list. Swipe-to-refresh reloads,
 * errors stop the spinner and offer a retry, and tapping an exercise routes to the add-exercise
 * screen with the add-to-plan flag and the exercise.
 */
package br.com.qualerio.progress.presentation.activity.search

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.Exercise
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.presenters.SearchExercisesPresenter
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.presentation.view.adapter.SearchExercisesAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SearchExercisesActivity : BaseActivity(), SearchView.OnQueryTextListener{

    private lateinit var adapter: SearchExercisesAdapter
    private lateinit var presenter: SearchExercisesPresenter
    /**
     * Full list from the last successful load; the filter always reads from this list, never from
     * results.
     */
    private val exercises = mutableListOf<Exercise>()
    /**
     * Reused buffer of matches for the current query, cleared at the start of every query.
     */
    private val results = mutableListOf<Exercise>()

    /**
     * Comes from the caller's extras and is only passed on with the selected exercise.
     */
    private var addToPlan: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_exercises)

        adapter = SearchExercisesAdapter(this@SearchExercisesActivity) {
           finishWithResult(it)
        }
        findViewById<RecyclerView>(R.id.recyclerSearch).adapter = adapter
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerSearch).layoutManager = layoutManager

        if (intent.extras != null && intent.extras!!.containsKey(ADD_TO_PLAN_EXTRAS)) {
            // containsKey is checked first, so a missing key leaves the flag false.
            addToPlan = intent.extras?.getBoolean(ADD_TO_PLAN_EXTRAS)!!
        }

        presenter = SearchExercisesPresenter(
                ThreadExecutor(Schedulers.io()),
                PostThreadExecutor(AndroidSchedulers.mainThread())
        )
        setupToolbar()

        findViewById<SwipeRefreshLayout>(R.id.swipeSearchExercise).setOnRefreshListener {
            // The menu is inflated again, which builds a new search view, before the list is
            // fetched again.
            invalidateOptionsMenu()
            getExerciseList()
        }

        getExerciseList()
        // The spinner is switched on by hand because this first load is not started by a swipe.
        setIsRefreshing(true)
    }

    private fun getExerciseList(){
        presenter.getExercisesList({successRequest(it)}, {this.handleError(it)})
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarSearchExercises))
        supportActionBar?.let { actionBar ->
            actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this@SearchExercisesActivity, R.drawable.ic_arrow_back))
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.title = ""
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        val searchItem = menu?.findItem(R.id.itemSearch) as MenuItem
        val searchView = searchItem.actionView as SearchView
        // Both submitted queries and every text change go through processQuery.
        searchView.setOnQueryTextListener(this)
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        query?.let { processQuery(it) }
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        newText?.let { processQuery(it) }
        return true
    }

    private fun processQuery(query: String) {
        results.clear()
        exercises.forEach {
            // Case-insensitive substring match: for example, "press" matches "Bench Press", and an
            // empty query matches every exercise. Every name must be non-null here.
            if (it.name!!.toLowerCase().contains(query.toLowerCase()))
                results.add(it)
        }
        // The adapter's callback gets the list it now shows, and an empty list reveals the
        // no-results text.
        adapter.updateExercisesList(results) {
            findViewById<TextView>(R.id.textNoResults).visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun finishWithResult(exercise: Exercise) {
        val result = Bundle().apply {
            putBoolean("addToPlan", addToPlan)
            putSerializable("exercise", exercise)
        }
        // The route embeds the exercise id and a fixed 30; for example, id 12 gives
        // add_exercise/12/30.
        Router.route(this, "add_exercise/${exercise.id}/30", result)
    }

    private fun handleError(throwable: Throwable){
        setIsRefreshing(false)
        // The throwable is not inspected, and a retry repeats the same full load.
        handleRequestError(activity = this, onRetry = {getExerciseList()})
    }

    override fun onDestroy() {
        presenter.destroy()
        super.onDestroy()
    }

    private fun successRequest(exercises: List<Exercise>){
        setIsRefreshing(false)
        // The new list is shown unfiltered, so a query typed before the load finished is not
        // applied until the text next changes.
        adapter.updateExercisesList(exercises) {
            findViewById<TextView>(R.id.textNoResults).visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        }
        this.exercises.clear()
        // The cache is replaced after the display update, so later queries filter the fresh data.
        this.exercises.addAll(exercises)
    }

    private fun setIsRefreshing(isRefreshing: Boolean){
        findViewById<SwipeRefreshLayout>(R.id.swipeSearchExercise).isRefreshing = isRefreshing
    }

    companion object {
        const val ADD_TO_PLAN_EXTRAS = "addToPlan"
    }

}
