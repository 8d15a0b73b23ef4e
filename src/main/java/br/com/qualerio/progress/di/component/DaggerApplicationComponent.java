/*
 * Builds and hands out the app's dependency graph: a Builder takes an ApplicationModule, and the
 * component wraps the module's executor and SharedPreferences factories in memoized providers.
 * Each inject overload passes its target to a private helper that sets the target's fields through
 * its members injector, using presenters, repositories and preferences wrappers built on demand.
 * Presenters, repositories, StopwatchPreferences and DynamicLinkManager are new objects on every
 * injection, while the two thread executors and the SharedPreferences are created at most once per
 * component and shared by all of them. build() needs a module set first, and the provider fields
 * are filled in the constructor, before any inject or accessor call.
 */
package br.com.qualerio.progress.di.component;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.qualerio.progress.WorkoutApplication;
import br.com.qualerio.progress.data.preferences.StopwatchPreferences;
import br.com.qualerio.progress.data.repository.ExerciseRepository;
import br.com.qualerio.progress.data.repository.SearchTrainingRepository;
import br.com.qualerio.progress.data.repository.SubscriptionAdminRepository;
import br.com.qualerio.progress.data.repository.TosRepository;
import br.com.qualerio.progress.data.repository.TrainingPlanRepository;
import br.com.qualerio.progress.di.PostThreadExecutor;
import br.com.qualerio.progress.di.ThreadExecutor;
import br.com.qualerio.progress.di.module.ApplicationModule;
import br.com.qualerio.progress.di.module.ApplicationModule_ProvideApplicationContextFactory;
import br.com.qualerio.progress.di.module.ApplicationModule_ProvideObserverOnExecutionThreadFactory;
import br.com.qualerio.progress.di.module.ApplicationModule_ProvideSharedPreferencesFactory;
import br.com.qualerio.progress.di.module.ApplicationModule_ProvideSubscriberOnThreadExecutorFactory;
import br.com.qualerio.progress.presentation.activity.SplashActivity;
import br.com.qualerio.progress.presentation.activity.SplashActivity_MembersInjector;
import br.com.qualerio.progress.presentation.activity.add_exercise.AddExerciseActivity;
import br.com.qualerio.progress.presentation.activity.add_exercise.AddExerciseActivity_MembersInjector;
import br.com.qualerio.progress.presentation.activity.audio_training.AudioTrainingActivity;
import br.com.qualerio.progress.presentation.activity.audio_training.AudioTrainingActivity_MembersInjector;
import br.com.qualerio.progress.presentation.activity.audio_training.MapResumeActivity;
import br.com.qualerio.progress.presentation.activity.audio_training.MapResumeActivity_MembersInjector;
import br.com.qualerio.progress.presentation.activity.badges.BadgesActivity;
import br.com.qualerio.progress.presentation.activity.badges.BadgesActivity_MembersInjector;
import br.com.qualerio.progress.presentation.activity.edit_profile.EditProfileActivity;
import br.com.qualerio.progress.presentation.activity.edit_profile.EditProfileActivity_MembersInjector;
import br.com.qualerio.progress.presentation.activity.loading.LoadingActivity;
import br.com.qualerio.progress.presentation.activity.loading.LoadingActivity_MembersInjector;
import br.com.qualerio.progress.presentation.activity.main.MainActivity;
import br.com.qualerio.progress.presentation.activity.main.MainActivity_MembersInjector;
import br.com.qualerio.progress.presentation.activity.search.SearchTrainingsActivity;
import br.com.qualerio.progress.presentation.activity.search.SearchTrainingsActivity_MembersInjector;
import br.com.qualerio.progress.presentation.activity.social.FeedCommentActivity;
import br.com.qualerio.progress.presentation.activity.social.FeedCommentActivity_MembersInjector;
import br.com.qualerio.progress.presentation.activity.social.LikesActivity;
import br.com.qualerio.progress.presentation.activity.social.LikesActivity_MembersInjector;
import br.com.qualerio.progress.presentation.activity.social.ThirdPartyProfileActivity;
import br.com.qualerio.progress.presentation.activity.social.ThirdPartyProfileActivity_MembersInjector;
import br.com.qualerio.progress.presentation.activity.trainingPlan.CompleteTrainingPlanActivity;
import br.com.qualerio.progress.presentation.activity.trainingPlan.CompleteTrainingPlanActivity_MembersInjector;
import br.com.qualerio.progress.presentation.activity.trainingPlan.EditTrainingPlanActivity;
import br.com.qualerio.progress.presentation.activity.trainingPlan.EditTrainingPlanActivity_MembersInjector;
import br.com.qualerio.progress.presentation.activity.trainingPlan.EditWeekTrainingPlanActivity;
import br.com.qualerio.progress.presentation.activity.trainingPlan.EditWeekTrainingPlanActivity_MembersInjector;
import br.com.qualerio.progress.presentation.activity.trainingPlan.TrainingPlanFragment;
import br.com.qualerio.progress.presentation.activity.trainingPlan.TrainingPlanFragment_MembersInjector;
import br.com.qualerio.progress.presentation.fragments.FeedFragment;
import br.com.qualerio.progress.presentation.fragments.FeedFragment_MembersInjector;
import br.com.qualerio.progress.presentation.fragments.HistoryFragment;
import br.com.qualerio.progress.presentation.fragments.HistoryFragment_MembersInjector;
import br.com.qualerio.progress.presentation.fragments.ProfileFragment;
import br.com.qualerio.progress.presentation.fragments.ProfileFragment_MembersInjector;
import br.com.qualerio.progress.presentation.fragments.SettingsFragment;
import br.com.qualerio.progress.presentation.fragments.SettingsFragment_MembersInjector;
import br.com.qualerio.progress.presentation.presenters.CorporatePresenter;
import br.com.qualerio.progress.presentation.presenters.ExercisePresenter;
import br.com.qualerio.progress.presentation.presenters.FeedPresenter;
import br.com.qualerio.progress.presentation.presenters.SearchTrainingPresenter;
import br.com.qualerio.progress.presentation.presenters.SubscriptionAdminPresenter;
import br.com.qualerio.progress.presentation.presenters.TosPresenter;
import br.com.qualerio.progress.presentation.presenters.TrainingPlanPresenter;
import br.com.qualerio.progress.util.service.StopwatchService;
import br.com.qualerio.progress.util.service.StopwatchService_MembersInjector;
import br.com.valsatro.app.util.DynamicLinkManager.DynamicLinkManager;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerApplicationComponent implements ApplicationComponent {
  /**
   * Wrapped by DoubleCheck, so the first get() calls the module's factory and every later get()
   * returns that same ThreadExecutor; each presenter receives it as its subscribe-side executor.
   */
  private Provider<ThreadExecutor> provideSubscriberOnThreadExecutorProvider;

  /**
   * Memoized the same way; presenters receive it alongside the ThreadExecutor, so all of them post
   * results through one shared PostThreadExecutor.
   */
  private Provider<PostThreadExecutor> provideObserverOnExecutionThreadProvider;

  /**
   * Kept so the application Context can be asked of the module each time a repository is built or
   * context() is called; unlike the executors, the Context is not held by a provider here.
   */
  private ApplicationModule applicationModule;

  /**
   * Memoized, so every StopwatchPreferences made by getStopwatchPreferences wraps this one
   * SharedPreferences instance.
   */
  private Provider<SharedPreferences> provideSharedPreferencesProvider;

  /**
   * Reachable only through Builder.build, which has already rejected a missing module, so
   * initialize never sees a null applicationModule.
   */
  private DaggerApplicationComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns a new repository on each call, built on the module's application Context; no
   * repository instance is reused between presenters.
   */
  private ExerciseRepository getExerciseRepository() {
    return new ExerciseRepository(ApplicationModule_ProvideApplicationContextFactory.proxyProvideApplicationContext(applicationModule));
  }

  /**
   * A new presenter with its own new repository per call, so AudioTrainingActivity,
   * TrainingPlanFragment, AddExerciseActivity and MapResumeActivity each hold a separate
   * ExercisePresenter, while both executors are the shared memoized ones.
   */
  private ExercisePresenter getExercisePresenter() {
    return new ExercisePresenter(getExerciseRepository(), provideSubscriberOnThreadExecutorProvider.get(), provideObserverOnExecutionThreadProvider.get());
  }

  /**
   * New wrapper per injection over the shared SharedPreferences, so MainActivity,
   * AudioTrainingActivity and StopwatchService read and write the same stored values through
   * different objects.
   */
  private StopwatchPreferences getStopwatchPreferences() {
    return new StopwatchPreferences(provideSharedPreferencesProvider.get());
  }

  private SearchTrainingRepository getSearchTrainingRepository() {
    return new SearchTrainingRepository(ApplicationModule_ProvideApplicationContextFactory.proxyProvideApplicationContext(applicationModule));
  }

  /**
   * New presenter and repository per call; only the executors are shared with other presenters.
   */
  private SearchTrainingPresenter getSearchTrainingPresenter() {
    return new SearchTrainingPresenter(getSearchTrainingRepository(), provideSubscriberOnThreadExecutorProvider.get(), provideObserverOnExecutionThreadProvider.get());
  }

  private TrainingPlanRepository getTrainingPlanRepository() {
    return new TrainingPlanRepository(ApplicationModule_ProvideApplicationContextFactory.proxyProvideApplicationContext(applicationModule));
  }

  /**
   * Each of the four training-plan targets gets its own TrainingPlanPresenter and repository, so
   * presenter state is not shared between those screens.
   */
  private TrainingPlanPresenter getTrainingPlanPresenter() {
    return new TrainingPlanPresenter(getTrainingPlanRepository(), provideSubscriberOnThreadExecutorProvider.get(), provideObserverOnExecutionThreadProvider.get());
  }

  /**
   * Takes no repository, only the two shared executors; each of the eight feed-related targets
   * receives its own instance.
   */
  private FeedPresenter getFeedPresenter() {
    return new FeedPresenter(provideSubscriberOnThreadExecutorProvider.get(), provideObserverOnExecutionThreadProvider.get());
  }

  private TosRepository getTosRepository() {
    return new TosRepository(ApplicationModule_ProvideApplicationContextFactory.proxyProvideApplicationContext(applicationModule));
  }

  private TosPresenter getTosPresenter() {
    return new TosPresenter(getTosRepository(), provideSubscriberOnThreadExecutorProvider.get(), provideObserverOnExecutionThreadProvider.get());
  }

  /**
   * Like FeedPresenter, built from the two executors alone, with no repository.
   */
  private CorporatePresenter getCorporatePresenter() {
    return new CorporatePresenter(provideSubscriberOnThreadExecutorProvider.get(), provideObserverOnExecutionThreadProvider.get());
  }

  private SubscriptionAdminRepository getSubscriptionAdminRepository() {
    return new SubscriptionAdminRepository(ApplicationModule_ProvideApplicationContextFactory.proxyProvideApplicationContext(applicationModule));
  }

  /**
   * The constructor order differs from the other presenters: the executors come first and the
   * repository last.
   */
  private SubscriptionAdminPresenter getSubscriptionAdminPresenter() {
    return new SubscriptionAdminPresenter(provideSubscriberOnThreadExecutorProvider.get(), provideObserverOnExecutionThreadProvider.get(), getSubscriptionAdminRepository());
  }

  /**
   * Only assigns fields; no factory runs here, and DoubleCheck defers each creation to the first
   * get() and performs it once even under concurrent calls.
   */
  private void initialize(final Builder builder) {
      this.applicationModule = builder.applicationModule;
    this.provideSubscriberOnThreadExecutorProvider = DoubleCheck.provider(ApplicationModule_ProvideSubscriberOnThreadExecutorFactory.create(builder.applicationModule));
    this.provideObserverOnExecutionThreadProvider = DoubleCheck.provider(ApplicationModule_ProvideObserverOnExecutionThreadFactory.create(builder.applicationModule));
    this.provideSharedPreferencesProvider = DoubleCheck.provider(ApplicationModule_ProvideSharedPreferencesFactory.create(builder.applicationModule));
  }

  /**
   * Nothing is set on the application object, so this overload has no effect beyond satisfying the
   * interface.
   */
  @Override
  public void inject(WorkoutApplication workoutApplication) {
  }

  @Override
  public Context context() {
    // Asks the module for the Context on each call rather than caching it in the component.
    return ApplicationModule_ProvideApplicationContextFactory.proxyProvideApplicationContext(applicationModule);
  }

  @Override
  public ThreadExecutor threadExecutor() {
    // Hands out the same memoized ThreadExecutor the presenters receive, so code using the
    // component directly shares it with them.
    return provideSubscriberOnThreadExecutorProvider.get();
  }

  @Override
  public PostThreadExecutor postThreadExecutor() {
    return provideObserverOnExecutionThreadProvider.get();
  }

  @Override
  public SharedPreferences sharedPreferences() {
    // The same SharedPreferences instance that backs every StopwatchPreferences from this
    // component.
    return provideSharedPreferencesProvider.get();
  }

  /**
   * Each public inject overload forwards to a private helper; Java picks the overload by the
   * argument's compile-time type.
   */
  @Override
  public void inject(AudioTrainingActivity audioTrainingActivity) {
    injectAudioTrainingActivity(audioTrainingActivity);
  }

  @Override
  public void inject(MainActivity mainActivity) {
    injectMainActivity(mainActivity);
  }

  @Override
  public void inject(SearchTrainingsActivity searchTrainingsActivity) {
    injectSearchTrainingsActivity(searchTrainingsActivity);
  }

  @Override
  public void inject(TrainingPlanFragment trainingPlanFragment) {
    injectTrainingPlanFragment(trainingPlanFragment);
  }

  @Override
  public void inject(EditWeekTrainingPlanActivity editWeekTrainingPlanActivity) {
    injectEditWeekTrainingPlanActivity(editWeekTrainingPlanActivity);
  }

  @Override
  public void inject(CompleteTrainingPlanActivity completeTrainingPlanActivity) {
    injectCompleteTrainingPlanActivity(completeTrainingPlanActivity);
  }

  @Override
  public void inject(EditTrainingPlanActivity editTrainingPlanActivity) {
    injectEditTrainingPlanActivity(editTrainingPlanActivity);
  }

  @Override
  public void inject(AddExerciseActivity addExerciseActivity) {
    injectAddExerciseActivity(addExerciseActivity);
  }

  @Override
  public void inject(MapResumeActivity mapResumeActivity) {
    injectMapResumeActivity(mapResumeActivity);
  }

  @Override
  public void inject(StopwatchService stopwatchService) {
    injectStopwatchService(stopwatchService);
  }

  @Override
  public void inject(BadgesActivity badgesActivity) {
    injectBadgesActivity(badgesActivity);
  }

  @Override
  public void inject(EditProfileActivity editProfileActivity) {
    injectEditProfileActivity(editProfileActivity);
  }

  @Override
  public void inject(FeedCommentActivity feedCommentActivity) {
    injectFeedCommentActivity(feedCommentActivity);
  }

  @Override
  public void inject(FeedFragment feedFragment) {
    injectFeedFragment(feedFragment);
  }

  @Override
  public void inject(HistoryFragment historyFragment) {
    injectHistoryFragment(historyFragment);
  }

  @Override
  public void inject(LikesActivity likesActivity) {
    injectLikesActivity(likesActivity);
  }

  @Override
  public void inject(ProfileFragment profileFragment) {
    injectProfileFragment(profileFragment);
  }

  @Override
  public void inject(ThirdPartyProfileActivity thirdPartyProfileActivity) {
    injectThirdPartyProfileActivity(thirdPartyProfileActivity);
  }

  @Override
  public void inject(LoadingActivity loadingActivity) {
    injectLoadingActivity(loadingActivity);
  }

  @Override
  public void inject(SettingsFragment settingsFragment) {
    injectSettingsFragment(settingsFragment);
  }

  @Override
  public void inject(SplashActivity splashActivity) {
    injectSplashActivity(splashActivity);
  }

  /**
   * Sets two fields, a new ExercisePresenter and a new StopwatchPreferences; the returned value is
   * the same instance passed in, which is why callers may drop it.
   */
  @CanIgnoreReturnValue
  private AudioTrainingActivity injectAudioTrainingActivity(AudioTrainingActivity instance) {
    AudioTrainingActivity_MembersInjector.injectPresenter(instance, getExercisePresenter());
    AudioTrainingActivity_MembersInjector.injectStopwatchPreferences(instance, getStopwatchPreferences());
    return instance;
  }

  @CanIgnoreReturnValue
  private MainActivity injectMainActivity(MainActivity instance) {
    // MainActivity receives only StopwatchPreferences, no presenter.
    MainActivity_MembersInjector.injectStopwatchPreferences(instance, getStopwatchPreferences());
    return instance;
  }

  @CanIgnoreReturnValue
  private SearchTrainingsActivity injectSearchTrainingsActivity(
      SearchTrainingsActivity instance) {
    SearchTrainingsActivity_MembersInjector.injectPresenter(instance, getSearchTrainingPresenter());
    return instance;
  }

  /**
   * The fragment receives two separate presenters, a TrainingPlanPresenter and an
   * ExercisePresenter, each with its own repository but sharing the executors.
   */
  @CanIgnoreReturnValue
  private TrainingPlanFragment injectTrainingPlanFragment(TrainingPlanFragment instance) {
    TrainingPlanFragment_MembersInjector.injectPresenter(instance, getTrainingPlanPresenter());
    TrainingPlanFragment_MembersInjector.injectExercisePresenter(instance, getExercisePresenter());
    return instance;
  }

  /**
   * Receives a fresh TrainingPlanPresenter, separate from the one held by TrainingPlanFragment or
   * the other plan activities.
   */
  @CanIgnoreReturnValue
  private EditWeekTrainingPlanActivity injectEditWeekTrainingPlanActivity(
      EditWeekTrainingPlanActivity instance) {
    EditWeekTrainingPlanActivity_MembersInjector.injectPresenter(instance, getTrainingPlanPresenter());
    return instance;
  }

  @CanIgnoreReturnValue
  private CompleteTrainingPlanActivity injectCompleteTrainingPlanActivity(
      CompleteTrainingPlanActivity instance) {
    CompleteTrainingPlanActivity_MembersInjector.injectPresenter(instance, getTrainingPlanPresenter());
    return instance;
  }

  @CanIgnoreReturnValue
  private EditTrainingPlanActivity injectEditTrainingPlanActivity(
      EditTrainingPlanActivity instance) {
    EditTrainingPlanActivity_MembersInjector.injectPresenter(instance, getTrainingPlanPresenter());
    return instance;
  }

  /**
   * Receives a new ExercisePresenter rather than the one held by any other screen.
   */
  @CanIgnoreReturnValue
  private AddExerciseActivity injectAddExerciseActivity(AddExerciseActivity instance) {
    AddExerciseActivity_MembersInjector.injectPresenter(instance, getExercisePresenter());
    return instance;
  }

  @CanIgnoreReturnValue
  private MapResumeActivity injectMapResumeActivity(MapResumeActivity instance) {
    MapResumeActivity_MembersInjector.injectPresenter(instance, getExercisePresenter());
    return instance;
  }

  /**
   * The service gets only StopwatchPreferences, so it shares stored stopwatch values with the
   * activities through SharedPreferences rather than through a common object.
   */
  @CanIgnoreReturnValue
  private StopwatchService injectStopwatchService(StopwatchService instance) {
    StopwatchService_MembersInjector.injectStopwatchPreferences(instance, getStopwatchPreferences());
    return instance;
  }

  /**
   * BadgesActivity, EditProfileActivity, FeedCommentActivity, FeedFragment, HistoryFragment,
   * LikesActivity, ProfileFragment and ThirdPartyProfileActivity all take a FeedPresenter, one new
   * instance per injection.
   */
  @CanIgnoreReturnValue
  private BadgesActivity injectBadgesActivity(BadgesActivity instance) {
    BadgesActivity_MembersInjector.injectPresenter(instance, getFeedPresenter());
    return instance;
  }

  @CanIgnoreReturnValue
  private EditProfileActivity injectEditProfileActivity(EditProfileActivity instance) {
    EditProfileActivity_MembersInjector.injectPresenter(instance, getFeedPresenter());
    return instance;
  }

  @CanIgnoreReturnValue
  private FeedCommentActivity injectFeedCommentActivity(FeedCommentActivity instance) {
    FeedCommentActivity_MembersInjector.injectPresenter(instance, getFeedPresenter());
    return instance;
  }

  @CanIgnoreReturnValue
  private FeedFragment injectFeedFragment(FeedFragment instance) {
    FeedFragment_MembersInjector.injectPresenter(instance, getFeedPresenter());
    return instance;
  }

  @CanIgnoreReturnValue
  private HistoryFragment injectHistoryFragment(HistoryFragment instance) {
    // HistoryFragment's setter is injectFeedPresenter rather than injectPresenter, so it targets a
    // differently named field from the other feed screens.
    HistoryFragment_MembersInjector.injectFeedPresenter(instance, getFeedPresenter());
    return instance;
  }

  @CanIgnoreReturnValue
  private LikesActivity injectLikesActivity(LikesActivity instance) {
    LikesActivity_MembersInjector.injectPresenter(instance, getFeedPresenter());
    return instance;
  }

  @CanIgnoreReturnValue
  private ProfileFragment injectProfileFragment(ProfileFragment instance) {
    ProfileFragment_MembersInjector.injectPresenter(instance, getFeedPresenter());
    return instance;
  }

  @CanIgnoreReturnValue
  private ThirdPartyProfileActivity injectThirdPartyProfileActivity(
      ThirdPartyProfileActivity instance) {
    ThirdPartyProfileActivity_MembersInjector.injectPresenter(instance, getFeedPresenter());
    return instance;
  }

  @CanIgnoreReturnValue
  private LoadingActivity injectLoadingActivity(LoadingActivity instance) {
    // LoadingActivity's only dependency is a TosPresenter, built with a new TosRepository on the
    // module's Context.
    LoadingActivity_MembersInjector.injectTosPresenter(instance, getTosPresenter());
    return instance;
  }

  /**
   * Sets two fields; the SubscriptionAdminPresenter brings its own new repository, and the
   * CorporatePresenter has none.
   */
  @CanIgnoreReturnValue
  private SettingsFragment injectSettingsFragment(SettingsFragment instance) {
    SettingsFragment_MembersInjector.injectCorporatePresenter(instance, getCorporatePresenter());
    SettingsFragment_MembersInjector.injectSubsAdminPresenter(instance, getSubscriptionAdminPresenter());
    return instance;
  }

  @CanIgnoreReturnValue
  private SplashActivity injectSplashActivity(SplashActivity instance) {
    // DynamicLinkManager is built with its no-argument constructor right here, not through the
    // module, so each SplashActivity injection gets a new one.
    SplashActivity_MembersInjector.injectDynamicLinkManager(instance, new DynamicLinkManager());
    return instance;
  }

  /**
   * Collects the single required input, the ApplicationModule; obtained through
   * DaggerApplicationComponent.builder().
   */
  public static final class Builder {
    private ApplicationModule applicationModule;

    private Builder() {
    }

    /**
     * A builder whose applicationModule was never set fails here with IllegalStateException
     * carrying the module's canonical class name, e.g. builder().build() fails at once rather than
     * at the first injection.
     */
    public ApplicationComponent build() {
      if (applicationModule == null) {
        throw new IllegalStateException(ApplicationModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerApplicationComponent(this);
    }

    public Builder applicationModule(ApplicationModule applicationModule) {
      // A null argument is rejected at once by checkNotNull; calling this again replaces the
      // earlier module, and returning this allows chaining into build().
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }
  }
}
