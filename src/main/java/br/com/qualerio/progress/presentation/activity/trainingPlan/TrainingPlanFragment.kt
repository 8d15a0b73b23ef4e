/*
 * Shows the user's current training-plan week: a swipeable header of today's items, a list of the
 * week's days and a points-progress block. onViewCreated builds the adapters, shows the loading
 * layout and asks the presenter for the week. The screen is then filled by EventBus subscribers
 * running on the main thread: a TrainingPlanWeekEvent fills the header and list and hides the
 * loading layout, a ProfileUpdateEvent fills the progress block, and an AccessLevelUpdateEvent
 * reloads the week after a delay. The fields active and message, taken from the latest week event,
 * decide whether the header offers today's workout or a not-started notice.
 */
package br.com.qualerio.progress.presentation.activity.trainingPlan

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.TrainingDayItem
import br.com.qualerio.progress.data.model.TrainingPlanWeek
import br.com.qualerio.progress.data.model.TrainingWeekItem
import br.com.qualerio.progress.data.model.events.AccessLevelUpdateEvent
import br.com.qualerio.progress.data.model.events.ProfileUpdateEvent
import br.com.qualerio.progress.data.model.events.TrainingPlanWeekEvent
import br.com.qualerio.progress.data.preferences.FreeUserPreferences
import br.com.qualerio.progress.presentation.base.animateHorizontalProgressBar
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.base.showBlockedFeature
import br.com.qualerio.progress.presentation.base.showLoadingLayout
import br.com.qualerio.progress.presentation.base.ScreenFragment
import br.com.qualerio.progress.presentation.presenters.ExercisePresenter
import br.com.qualerio.progress.presentation.presenters.TrainingPlanPresenter
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.presentation.view.adapter.TrainingHeaderPagerAdapter
import br.com.qualerio.progress.presentation.view.adapter.TrainingPlanWeekAdapter
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import br.com.qualerio.progress.util.extensions.formatPointsResumed
import br.com.qualerio.progress.util.extensions.formatSecondsToMostSignificantResumed

import de.hdodenhof.circleimageview.CircleImageView

import javax.inject.Inject

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TrainingPlanFragment : ScreenFragment() {

    /**
     * Filled by the component injection in onCreate, so it is only usable from onCreate onward.
     */
    @Inject
    lateinit var presenter: TrainingPlanPresenter

    @Inject
    lateinit var exercisePresenter: ExercisePresenter

    /**
     * Assigned in onViewCreated; the week event handler writes to it, so the adapter must exist
     * before the week request is made.
     */
    private lateinit var weekAdapter: TrainingPlanWeekAdapter

    /**
     * Also read by the page listener, whose counter uses its page count as the total.
     */
    private lateinit var pagerAdapter: TrainingHeaderPagerAdapter

    /**
     * Handler() with no argument binds to the looper of the thread that constructs the fragment;
     * it carries the delayed reload posted by onEvent.
     */
    private val handlerDelay = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection comes before registering with EventBus so the presenters are set before any
        // subscriber method can run.
        WorkoutApplication.component.inject(this)
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflating with a null parent means the root's layout params from the XML are not
        // resolved against the container.
        val rootView = inflater.inflate(R.layout.fragment_training_plan, null)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The loading layout stays up until onTrainingPlanWeekUpdate hides it.
        activity.showLoadingLayout(true)

        pagerAdapter = TrainingHeaderPagerAdapter(context!!)

        requireView().findViewById<ViewPager>(R.id.pagerHeaderDetails).adapter = pagerAdapter
        requireView().findViewById<ViewPager>(R.id.pagerHeaderDetails).setPageTransformer(true, ViewPagerStackTransformer())
        // Keeps two pages on each side of the current one alive, so nearby header pages are not
        // rebuilt while swiping.
        requireView().findViewById<ViewPager>(R.id.pagerHeaderDetails).offscreenPageLimit = 2


        // The first callback handles a plain tap on a day item and the second one receives the
        // item with its card view for deletion. In both, a locked item opens the subscription
        // screen tagged "itemClickPlan", and adds the sell group only when it is non-null.
        weekAdapter = TrainingPlanWeekAdapter(activity!!, { trainingDayItem ->
            if (trainingDayItem.locked) {
                val params = Bundle().apply {
                    putString(Router.SUBS_FROM_EVENT, "itemClickPlan")
                    trainingDayItem.sellGroup?.let {
                        putString(Router.SUBS_REMOTE_ID, it)
                    }
                }
                Router.route(activity, "subscription", params)
            } else {
                Router.route(activity, "loadingWorkout/${trainingDayItem.trainingId}/${trainingDayItem.workoutId}")
            }
        }, { trainingDayItem, itemCardView ->
            if (trainingDayItem.locked) {
                val params = Bundle().apply {
                    putString(Router.SUBS_FROM_EVENT, "itemClickPlan")
                    trainingDayItem.sellGroup?.let {
                        putString(Router.SUBS_REMOTE_ID, it)
                    }
                }
                Router.route(activity, "subscription", params)
            } else {
                // Confirm before deleting the logged workout of this day
                SafeMaterialDialog(activity)?.show {
                    title(R.string.delete)
                    message(R.string.delete_training_message)
                    positiveButton(
                        click = {
                            val userExerciseId = trainingDayItem.userExerciseId
                            if (userExerciseId != null) {
                                // On success the item is removed from its card view in place,
                                // without reloading the week.
                                exercisePresenter.deleteLog(
                                    userExerciseId,
                                    onSuccess = {
                                            itemCardView.removeItem(trainingDayItem)
                                    },
                                    onError = {
                                        activity.handleRequestError()
                                    })
                            } else {
                                // A day item without a userExerciseId cannot be deleted, so it is
                                // reported through the same error handler as a failed request.
                                activity.handleRequestError()
                            }
                        })
                    negativeButton(
                        click = { })
                }
            }
        })

        requireView().findViewById<RecyclerView>(R.id.recyclerTrainingPlan).layoutManager = LinearLayoutManager(activity!!)
        requireView().findViewById<RecyclerView>(R.id.recyclerTrainingPlan).adapter = weekAdapter

        // Called only after both adapters are attached, because the resulting week event writes
        // into them.
        getTrainingPlanWeek()

        // This button's visibility is set later by onProfileUpdate; here only its click behavior
        // is wired.
        requireView().findViewById<Button>(R.id.buttonSubscribeTrainingPlan).setOnClickListener {
            Analytics.customEvent("plan_view_subs_click")
            FreeUserPreferences.setHoursToFirstPlanSubsClick()
            val params = Bundle().apply {
                putString(Router.SUBS_FROM_EVENT, "training_plan_button")
            }
            Router.route(activity, "subscription", params)
        }
    }

    private fun onWeekDayItemClick(trainingDayItem: TrainingDayItem) {
        if (activity != null && !activity!!.isFinishing) {
            Router.route(activity, "loadingWorkout/${trainingDayItem.trainingId}/${trainingDayItem.workoutId}")
        }
    }

    /**
     * Starts as true and is overwritten by each week event; false makes updateHeader show the
     * not-started title and message instead of the workout card.
     */
    private var active = true

    /**
     * Keeps its previous value when a week event carries no text.
     */
    private var message = ""

    /**
     * Fills the header for one day item. Category, duration, exercise count and points go through
     * mountHeaderText, so each null stat hides its container. The rest of the header depends on
     * the item kind and on active. The duration is truncated with toInt before it is formatted, so
     * 90.7 seconds is formatted as 90.
     */
    private fun updateHeader(trainingDayItem: TrainingDayItem) {
        requireView().findViewById<TextView>(R.id.textCategoryHeaderDetails).text = trainingDayItem.category
        mountHeaderText(
            requireView().findViewById(R.id.textDurationHeaderDetails),
            requireView().findViewById(R.id.durationHeaderDetails),
            trainingDayItem.duration?.let {
                it.toInt().formatSecondsToMostSignificantResumed(
                    activity
                )
            })
        mountHeaderText(
            requireView().findViewById(R.id.textExCountHeaderDetails),
            requireView().findViewById(R.id.exCountHeaderDetails),
            trainingDayItem.exerciseCount?.toString())
        mountHeaderText(
            requireView().findViewById(R.id.textPointsHeaderDetails),
            requireView().findViewById(R.id.pointsHeaderDetails),
            trainingDayItem.points?.toString())

        // every mode but rest: a workout, a log or none
        val doWhenNotRest: () -> Unit = {
                if (active) {
                    requireView().findViewById<TextView>(R.id.textTitleHeaderDetails).text =
                        activity?.resources?.getString(R.string.todays_training)
                    requireView().findViewById<LinearLayout>(R.id.cardTrainingHeaderDetails).visibility = View.VISIBLE
                    requireView().findViewById<Button>(R.id.buttonHeaderDetails).visibility = View.VISIBLE
                    requireView().findViewById<CircleImageView>(R.id.imageStatusHeaderDetails).visibility = View.VISIBLE
                    configureStatusImage(
                        requireView().findViewById(R.id.imageStatusHeaderDetails),
                        trainingDayItem
                    )
                    // The listener is replaced on every updateHeader, so the button always acts on
                    // the item of the page that is shown.
                    requireView().findViewById<Button>(R.id.buttonHeaderDetails)
                        .setOnClickListener {
                            // A locked item sends the user to subscription tagged
                            // "todayWorkoutPlan"; an unlocked one opens its workout by training
                            // and workout id.
                            if (trainingDayItem.locked) {
                                val params = Bundle().apply {
                                    putString(Router.SUBS_FROM_EVENT, "todayWorkoutPlan")
                                    trainingDayItem.sellGroup?.let {
                                        putString(Router.SUBS_REMOTE_ID, it)
                                    }
                                }
                                Router.route(activity, "subscription", params)
                            } else {
                                Analytics.customEvent("plan_start_todays_workout_button")
                                Router.route(
                                    activity,
                                    "loadingWorkout/${trainingDayItem.trainingId}/${trainingDayItem.workoutId}"
                                )
                            }

                        }
                } else {
                    requireView().findViewById<TextView>(R.id.textTitleHeaderDetails).text =
                        activity?.resources?.getString(R.string.plan_not_started_yet)
                    // When the plan is inactive, the category set at the top of this method is
                    // replaced by the plan message.
                    requireView().findViewById<TextView>(R.id.textCategoryHeaderDetails).text =
                        message
                    requireView().findViewById<CircleImageView>(R.id.imageStatusHeaderDetails).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.cardTrainingHeaderDetails).visibility = View.GONE
                    requireView().findViewById<Button>(R.id.buttonHeaderDetails).visibility = View.GONE
                }
            }
        // Workout, log and none share one branch. Rest only sets the title, and it always hides
        // the status image, card and button, whether the plan is active or not.
        trainingDayItem.doWhenTrainingDayItemIs(
            workout = doWhenNotRest, log = doWhenNotRest, none = doWhenNotRest,
            rest = {
                if (active) {
                    requireView().findViewById<TextView>(R.id.textTitleHeaderDetails).text =
                        trainingDayItem.name
                } else {
                    requireView().findViewById<TextView>(R.id.textTitleHeaderDetails).text =
                        activity?.resources?.getString(R.string.plan_not_started_yet)
                    requireView().findViewById<TextView>(R.id.textCategoryHeaderDetails).text =
                        message
                }
                requireView().findViewById<CircleImageView>(R.id.imageStatusHeaderDetails).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.cardTrainingHeaderDetails).visibility = View.GONE
                requireView().findViewById<Button>(R.id.buttonHeaderDetails).visibility = View.GONE
            })
    }

    /**
     * Does nothing when imageView is null. It first makes the image visible and then hides it
     * again only when the status is none, so every other status keeps it shown with its icon.
     */
    internal fun configureStatusImage(
        imageView: CircleImageView?,
        trainingDayItem: TrainingDayItem
    ) {
        imageView?.apply {
            setInfoTrainingStatusClick(activity)
            visibility = View.VISIBLE
            trainingDayItem.doWhenTrainingDayItemStatusIs(
                completed = {
                    imageView.setImageResource(R.drawable.ic_check_tr)
                },
                quit = {
                    imageView.setImageResource(R.drawable.ic_attention_tr)
                },
                failed = {
                    imageView.setImageResource(R.drawable.ic_error_circle)
                },
                none = {
                    imageView.visibility = View.GONE
                }
            )
        }
    }

    /**
     * The counter always starts at 1 of daysLength, matching the first page that
     * onTrainingPlanWeekUpdate shows. With 0 or 1 items, the counter and arrows are hidden because
     * there is nothing to swipe.
     */
    private fun initTrainingCounterLabel(daysLength: Int) {
        if (daysLength > 1) {
            requireView().findViewById<TextView>(R.id.textCounterHeaderDetails).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.arrowsLayout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textCounterHeaderDetails).text =
                activity?.resources?.getString(
                    R.string.counter_mask,
                    1,
                    daysLength
                )
        } else {
            requireView().findViewById<TextView>(R.id.textCounterHeaderDetails).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.arrowsLayout).visibility = View.GONE
        }
    }

    /**
     * Only null hides the container; an empty string still shows it, with blank text.
     */
    private fun mountHeaderText(textView: TextView, container: View, text: String?) {
        if (text != null) {
            container.visibility = View.VISIBLE
            textView.apply {
                this.text = text
            }
        } else {
            container.visibility = View.GONE
        }
    }

    /**
     * Only an error callback is passed. The screen is filled when a TrainingPlanWeekEvent arrives,
     * and a retry from the error handler runs this method again.
     */
    internal fun getTrainingPlanWeek() {
        presenter.getActualTrainingPlanWeekComplete({
            activity.handleRequestError(it, onRetry = {
                getTrainingPlanWeek()
            })
        })
    }

    private val handler = Handler()

    private fun updateWeekItems(weekItems: List<TrainingWeekItem>) {
        // The adapter receives a mutable copy, so its changes do not touch the event's list.
        weekAdapter.updateList(weekItems.toMutableList())
    }

    private fun setupListeners(trainingPlanWeek: TrainingPlanWeek) {
        setPagerHeaderListeners(trainingPlanWeek.todayItems.toMutableList())

        requireView().findViewById<Button>(R.id.buttonEditTrainingPlan).setOnClickListener {
            Analytics.customEvent("plan_edit_program_button")
            // The edit route carries the week id of the week that was loaded, so it follows the
            // latest week event.
            Router.route(activity, "edit_training_plan_week/${trainingPlanWeek.planWeek.weekId}")
        }

        requireView().findViewById<Button>(R.id.buttonCompleteTrainingPlan).setOnClickListener {
            Analytics.customEvent("plan_view_my_plan_button")
            Router.route(activity, "training_plan_complete")
        }
    }

    private fun setPagerHeaderListeners(todayItems: List<TrainingDayItem>) {
        requireView().findViewById<ViewPager>(R.id.pagerHeaderDetails).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Counts from one. For example, selecting position 0 of 3 pages shows the mask with 1
            // and 3.
            override fun onPageSelected(position: Int) {
                Analytics.customEvent("plan_scroll_todays_workouts_button")
                requireView().findViewById<TextView>(R.id.textCounterHeaderDetails).text =
                    activity?.resources?.getString(
                        R.string.counter_mask,
                        position + 1,
                        pagerAdapter.count
                    )
                try {
                    updateHeader(todayItems[position])
                } catch (e: IndexOutOfBoundsException) {
                    // Pager may hold more pages than the items known here; fall back to the first one
                    if (todayItems.isNotEmpty()) {
                        updateHeader(todayItems.first())
                    }
                }
            }
        })
    }

    /**
     * Fills the week number, points bar, earned and remaining points, completion label, days left
     * and the subscribe button from one profile snapshot.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProfileUpdate(event: ProfileUpdateEvent) {
        requireView().findViewById<TextView>(R.id.textViewWeekNumber).apply {
            text = event.profile.week.toString()
        }

        requireView().findViewById<ProgressBar>(R.id.progressBarPts).apply {
            // Animates the bar over 1000 ms from the profile's points against its goal.
            activity.animateHorizontalProgressBar(
                this,
                event.profile.points,
                event.profile.goal,
                durationMilliSeconds = 1000L
            )
        }

        // The info icon's click is attached by setInfoPointsClick with the activity.
        requireView().findViewById<ImageView>(R.id.pointsInfoWeekHeader).setInfoPointsClick(activity)

        requireView().findViewById<TextView>(R.id.textViewEarnedPts).apply {
            text = event.profile.points.formatPointsResumed(activity)
        }

        (requireView().findViewById<TextView>(R.id.textViewRemainingPoints)).apply {
            text = event.profile.remainingPoints.formatPointsResumed(activity)
        }

        requireView().findViewById<TextView>(R.id.challengeCompleted).apply {
            // Points must be strictly above the goal, so a user exactly at the goal does not see
            // the label.
            visibility = if (event.profile.points > event.profile.goal) View.VISIBLE else View.GONE
        }

        requireView().findViewById<TextView>(R.id.daysRemaining).apply {
            // Counts the current day as remaining: a duration of 28 with currentDay 28 gives 1,
            // and currentDay 1 gives 28.
            text = getString(
                R.string.days_remaining,
                event.profile.duration - event.profile.currentDay + 1
            )
        }

        requireView().findViewById<Button>(R.id.buttonSubscribeTrainingPlan).apply {
            // Shown only to users who have a plan but are not subscribers.
            this.visibility = if (event.profile.hasTrainingPlan && !event.profile.subscriber) View.VISIBLE else View.GONE

            // Without a plan, the blocked-feature overlay is shown, and its start button opens the
            // plan-start chat route.
            if (!event.profile.hasTrainingPlan) {
                activity.showBlockedFeature(
                    true,
                    R.string.training_plan,
                    R.string.dont_have_plan,
                    R.string.start,
                    {
                        Router.route(
                            activity,
                            "volatile_chat/state_plan_start"
                        )
                    })
            }
        }


    }

    /**
     * Order matters here: active and message must be set before updateHeader reads them, and the
     * pager list is replaced before the header and counter are reset to its first item.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTrainingPlanWeekUpdate(event: TrainingPlanWeekEvent) {
        setupListeners(event.trainingPlanWeek)
        active = event.trainingPlanWeek.active
        event.trainingPlanWeek.text?.let {
            message = it
        }
        // The header and counter that follow describe page 0, in line with the refreshed pager
        // list.
        pagerAdapter.updateList(event.trainingPlanWeek.todayItems.toMutableList())
        updateHeader(event.trainingPlanWeek.todayItems.first())
        updateWeekItems(event.trainingPlanWeek.planWeek.weekDays)
        initTrainingCounterLabel(event.trainingPlanWeek.todayItems.size)
        activity.showLoadingLayout(false)
        // Scrolls back to the top so a reloaded week starts from the header.
        requireView().findViewById<NestedScrollView>(R.id.scrollTrainingPlan)
            .scrollTo(0, 0)

    }

    /**
     * After an access-level change, the loading layout is shown and the week is requested again
     * 500 ms later; the resulting week event hides the loading layout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AccessLevelUpdateEvent) {
        activity.showLoadingLayout(true)
        // Reload the plan shortly after the access level changes
        handlerDelay.postDelayed({
            // The delayed block can run after the fragment has left its activity, so the reload is
            // skipped unless it is still added.
            if (isAdded) {
                activity?.runOnUiThread {
                    getTrainingPlanWeek()
                }
            }
        }, 500)

    }

    override fun onDestroy() {
        // Clearing both handlers drops any pending delayed reload, so it cannot run against a
        // destroyed fragment.
        handler.removeCallbacksAndMessages(null)
        handlerDelay.removeCallbacksAndMessages(null)
        presenter.destroy()
        // Mirrors the registration in onCreate, so no events reach the fragment after it is
        // destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }


    /**
     * The screen name is supplied as a string resource id, the same one used as the
     * blocked-feature title.
     */
    override fun getScreenNameRes(): Int {
        return R.string.training_plan
    }

}
