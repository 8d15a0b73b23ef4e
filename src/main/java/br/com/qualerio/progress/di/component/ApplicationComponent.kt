/*
 * Declares the app-wide Dagger singleton component, built from ApplicationModule, which turns each
 * inject call into filling the @Inject fields of the object passed in. Its inject methods cover
 * the application, the activities, the fragments and the stopwatch service. Its provision methods
 * hand out the shared context, the two scheduler holders and the preferences. Objects are only
 * injected when they call one of these methods themselves, as SplashActivity does with
 * WorkoutApplication.component.inject(this). Dagger injects fields by the declared parameter type,
 * so a new screen needs its own overload here; passing it through a supertype's overload would
 * leave its own @Inject fields unset.
 */
package br.com.qualerio.progress.di.component

import android.content.Context
import android.content.SharedPreferences

import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.di.module.ApplicationModule
import br.com.qualerio.progress.di.qualifier.ApplicationContext
import br.com.qualerio.progress.presentation.activity.SplashActivity
import br.com.qualerio.progress.presentation.activity.add_exercise.AddExerciseActivity
import br.com.qualerio.progress.presentation.activity.audio_training.AudioTrainingActivity
import br.com.qualerio.progress.presentation.activity.audio_training.MapResumeActivity
import br.com.qualerio.progress.presentation.activity.badges.BadgesActivity
import br.com.qualerio.progress.presentation.activity.edit_profile.EditProfileActivity
import br.com.qualerio.progress.presentation.activity.loading.LoadingActivity
import br.com.qualerio.progress.presentation.activity.main.MainActivity
import br.com.qualerio.progress.presentation.activity.search.SearchTrainingsActivity
import br.com.qualerio.progress.presentation.activity.social.FeedCommentActivity
import br.com.qualerio.progress.presentation.activity.social.LikesActivity
import br.com.qualerio.progress.presentation.activity.social.ThirdPartyProfileActivity
import br.com.qualerio.progress.presentation.activity.trainingPlan.CompleteTrainingPlanActivity
import br.com.qualerio.progress.presentation.activity.trainingPlan.EditTrainingPlanActivity
import br.com.qualerio.progress.presentation.activity.trainingPlan.EditWeekTrainingPlanActivity
import br.com.qualerio.progress.presentation.activity.trainingPlan.TrainingPlanFragment
import br.com.qualerio.progress.presentation.fragments.FeedFragment
import br.com.qualerio.progress.presentation.fragments.HistoryFragment
import br.com.qualerio.progress.presentation.fragments.ProfileFragment
import br.com.qualerio.progress.presentation.fragments.SettingsFragment
import br.com.qualerio.progress.util.service.StopwatchService

import dagger.Component

import javax.inject.Singleton

@Singleton
@Component(modules = [ApplicationModule::class])
interface ApplicationComponent {

    /**
     * Receives the WorkoutApplication, the same object ApplicationModule wraps for the context
     * bindings.
     */
    fun inject(application: WorkoutApplication)

    /**
     * SplashActivity calls this only inside its delayed runnable, so its DynamicLinkManager field
     * stays uninitialized until then.
     */
    fun inject(splashActivity: SplashActivity)

    fun inject(activity: AddExerciseActivity)
    fun inject(activity: AudioTrainingActivity)
    fun inject(activity: MapResumeActivity)
    fun inject(activity: BadgesActivity)
    fun inject(activity: EditProfileActivity)
    fun inject(activity: LoadingActivity)
    fun inject(activity: MainActivity)
    fun inject(activity: SearchTrainingsActivity)
    fun inject(activity: FeedCommentActivity)
    fun inject(activity: LikesActivity)
    fun inject(activity: ThirdPartyProfileActivity)
    fun inject(activity: CompleteTrainingPlanActivity)
    fun inject(activity: EditTrainingPlanActivity)
    fun inject(activity: EditWeekTrainingPlanActivity)

    /**
     * TrainingPlanFragment comes from the trainingPlan activity package but is injected as a
     * fragment.
     */
    fun inject(fragment: TrainingPlanFragment)
    fun inject(fragment: FeedFragment)
    fun inject(fragment: HistoryFragment)
    fun inject(fragment: ProfileFragment)
    fun inject(fragment: SettingsFragment)

    /**
     * Lets the stopwatch service receive its dependencies even though no activity is involved.
     */
    fun inject(service: StopwatchService)

    /**
     * The qualifier must match the provider's, which returns the WorkoutApplication instance
     * rather than any activity.
     */
    @ApplicationContext
    fun context(): Context

    fun threadExecutor(): ThreadExecutor

    fun postThreadExecutor(): PostThreadExecutor

    /**
     * Backed by the private "app" preferences file; SplashActivity's version flag lives in a
     * different file, "appInfo", read directly.
     */
    fun sharedPreferences(): SharedPreferences

}
