/*
 * Shows a searchable list of library trainings, filtered locally by the checked tag chips and the
 * typed query. onCreate wires the adapter, the chip callback and swipe-to-refresh, then
 * getTrainingsList loads the trainings and tags through the presenter and rebuilds the chips. Each
 * query change or chip toggle runs processQuery, which filters the cached trainings, debounces
 * posting the term to the presenter and analytics, and hands the matches to the adapter. An
 * AccessLevelUpdateEvent triggers a delayed reload, and onDestroy cancels pending handler
 * callbacks before destroying the presenter.
 */
package br.com.qualerio.progress.presentation.activity.search

import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.LibraryItem
import br.com.qualerio.progress.data.model.events.AccessLevelUpdateEvent
import br.com.qualerio.progress.presentation.activity.main.handleLibraryItemClick
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.base.hideKeyboard
import br.com.qualerio.progress.presentation.presenters.SearchTrainingPresenter
import br.com.qualerio.progress.presentation.view.adapter.SearchTrainingsAdapter
import br.com.qualerio.progress.util.extensions.normalizeToLowerCase

import com.google.android.material.chip.Chip

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_search_exercises.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SearchTrainingsActivity : BaseActivity(), SearchView.OnQueryTextListener {

    @Inject
    lateinit var presenter: SearchTrainingPresenter

    private lateinit var trainingAdapter: SearchTrainingsAdapter

    /**
     * Full list from the last response; processQuery always filters from this, so a search before
     * the first response finds nothing.
     */
    private var trainings: List<LibraryItem> = mutableListOf()

    private var results: MutableList<LibraryItem> = mutableListOf()
    /**
     * Texts of the checked chips; cleared together with the chip views on each reload so it never
     * refers to chips that are gone.
     */
    private var selectedTags: MutableList<String> = mutableListOf()
    private var menuItem: MenuItem? = null
    private var searchView: SearchView? = null
    /**
     * The list argument is ignored by the lambda set in onCreate; it re-runs the current query so
     * the filter reflects the new tag set.
     */
    private lateinit var onTagClick: (tag: List<String>) -> Unit
    /**
     * Milliseconds a query must stay unchanged before it is posted.
     */
    private val DELAY_FOR_POST_SEARCH_TERM = 1500L
    private val handlerDelay = Handler()
    private val queryTextHandler = Handler()

    companion object {
        const val ALL_TRAININGS_EXTRAS = "allTrainingsExtras"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_exercises)

        WorkoutApplication.component.inject(this)

        trainingAdapter = SearchTrainingsAdapter(this) { clickedItem ->
            handleLibraryItemClick(this, clickedItem)
        }

        onTagClick = {
            searchView?.let { processQuery(it.query.toString()) }
        }

        recyclerSearch.adapter = trainingAdapter

        recyclerSearch.layoutManager = LinearLayoutManager(this)

        setupToolbar()

        swipeSearchExercise.setOnRefreshListener {
            // Makes onCreateOptionsMenu run again, which replaces searchView and its listener.
            invalidateOptionsMenu()

            getTrainingsList()
        }

        setIsRefreshing(true)

        getTrainingsList()
    }

    internal fun getTrainingsList() {
        // Must happen before the request so that createTags does not append to the chips of the
        // previous load.
        selectedTags.clear()
        tagsGroup.removeAllViews()

        presenter.getTrainingsForSearch({ response ->
            trainings = response.trainings.toMutableList()
            trainingAdapter.updateTrainingsList(trainings) { trainings ->
                textNoResults.visibility = if (trainings.isEmpty()) View.VISIBLE else View.GONE
            }

            createTags(response.tags)

            setIsRefreshing(false)
        }, { error ->
            handleRequestError(activity = this, onRetry = {
                finish()
            }, onCancel = { finish() })
        })
    }

    internal fun createTags(tags: List<String>) {
        tags.forEach {
            (layoutInflater.inflate(R.layout.item_tag_chip, null) as Chip).apply {
                text = it

                // The chip text itself is the tag, so it must match the strings in
                // LibraryItem.tags exactly.
                setOnCheckedChangeListener { buttonView, isChecked ->
                    if (isChecked) {
                        selectedTags.add(buttonView.text.toString())
                    } else {
                        selectedTags.remove(buttonView.text.toString())
                    }

                    onTagClick(selectedTags)
                }
            }.also {
                tagsGroup.addView(it)
            }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbarSearchExercises)

        supportActionBar?.apply {
            setHomeAsUpIndicator(ContextCompat.getDrawable(this@SearchTrainingsActivity, R.drawable.ic_arrow_back))
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            title = ""
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)

        // menu_search must contain itemSearch with a SearchView action view; the non-null casts
        // throw otherwise.
        menuItem = menu?.findItem(R.id.itemSearch) as MenuItem

        searchView = menuItem?.actionView as SearchView
        searchView?.setOnQueryTextListener(this)

        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        query?.let {
            processQuery(it)
        }

        hideKeyboard()

        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // The list is filtered on every keystroke; only the server post and analytics event are
        // debounced.
        newText?.let {
            processQuery(it)
        }

        return true
    }

    private fun processQuery(query: String) {
        results.clear()
        var list = mutableListOf<LibraryItem>()

        if (query.isNotEmpty()) {
            // Cancels the pending post, so typing "a", "ab", "abc" within 1.5 s posts only "abc".
            // An empty query skips this, so clearing the box still lets the last non-empty term be
            // posted.
            queryTextHandler.removeCallbacksAndMessages(null)

            // Only the term typed last within the delay is sent to the server and analytics
            queryTextHandler.postDelayed({
                presenter.postSearchTerm(query.toLowerCase(), selectedTags)
                Analytics.customEventWithParameter("search_training_field", query.toLowerCase())
            }, DELAY_FOR_POST_SEARCH_TERM)
        }

        if (selectedTags.isNotEmpty()) {
            // An item is kept only if it carries every selected tag: with [a, b] selected, tags
            // [a, b, c] pass, [a] fails, and null tags always fail.
            trainings.forEach { item ->
                item.tags?.let {
                    if (it.containsAll(selectedTags)) {
                        list.add(item)
                    }
                }
            }
        } else {
            list.addAll(trainings)
        }

        // Query and fields go through the same normalization so the substring match ignores the
        // differences it removes.
        val cleanQuery = query.normalizeToLowerCase("")

        list.forEach {
            val cleanName = it.name.normalizeToLowerCase("")
            val cleanText = it.text.normalizeToLowerCase("")
            val cleanDetails = it.details?.normalizeToLowerCase("")

            // Any one field matching is enough; a null details field never matches.
            if (cleanName.contains(cleanQuery) || cleanText.contains(cleanQuery) || cleanDetails?.contains(cleanQuery) == true) {
                results.add(it)
            }
        }

        trainingAdapter.updateTrainingsList(results) { trainings ->
            textNoResults.visibility = if (trainings.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow acts as back, but super still receives the item.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    internal fun setIsRefreshing(isRefreshing: Boolean) {
        swipeSearchExercise.isRefreshing = isRefreshing
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AccessLevelUpdateEvent) {
        setIsRefreshing(true)

        // Waits 500 ms before reloading, with the spinner already showing; the reload is skipped
        // if the activity is finishing.
        handlerDelay.postDelayed({
            if (!isFinishing) runOnUiThread { getTrainingsList() }
        }, 500L)
    }

    override fun onDestroy() {
        // Drops pending posts and reloads so neither reaches the presenter after it is destroyed.
        queryTextHandler.removeCallbacksAndMessages(null)

        handlerDelay.removeCallbacksAndMessages(null)

        presenter.destroy()

        super.onDestroy()
    }
}
