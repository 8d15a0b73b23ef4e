/*
 * Injects two presenters into a TrainingPlanFragment: a TrainingPlanPresenter into presenter and
 * an ExercisePresenter into exercisePresenter, each taken from its own Dagger Provider. Both
 * providers are stored at construction. injectMembers fetches and assigns them in that order, with
 * one get per provider per call.
 */
package br.com.qualerio.progress.presentation.activity.trainingPlan;

import br.com.qualerio.progress.presentation.presenters.ExercisePresenter;
import br.com.qualerio.progress.presentation.presenters.TrainingPlanPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TrainingPlanFragment_MembersInjector implements MembersInjector<TrainingPlanFragment>
{
    private final Provider<TrainingPlanPresenter> presenterProvider;

    /**
     * Separate from presenterProvider, so the two presenters resolve independently and may be
     * bound with different scopes.
     */
    private final Provider<ExercisePresenter> exercisePresenterProvider;

    public TrainingPlanFragment_MembersInjector(
            Provider<TrainingPlanPresenter> presenterProvider,
            Provider<ExercisePresenter> exercisePresenterProvider)
    {
        this.presenterProvider = presenterProvider;
        this.exercisePresenterProvider = exercisePresenterProvider;
    }

    public static MembersInjector<TrainingPlanFragment> create(
            Provider<TrainingPlanPresenter> presenterProvider,
            Provider<ExercisePresenter> exercisePresenterProvider)
    {
        return new TrainingPlanFragment_MembersInjector(presenterProvider, exercisePresenterProvider);
    }

    @Override
    public void injectMembers(TrainingPlanFragment instance)
    {
        // The two gets run one after the other. If the exercise provider throws, presenter has
        // already been set while exercisePresenter keeps its old value.
        injectPresenter(instance, presenterProvider.get());
        injectExercisePresenter(instance, exercisePresenterProvider.get());
    }

    /**
     * Writes only presenter and leaves exercisePresenter untouched.
     */
    public static void injectPresenter(
            TrainingPlanFragment instance,
            TrainingPlanPresenter presenter)
    {
        instance.presenter = presenter;
    }

    /**
     * Writes only exercisePresenter, so either field can be set without the other.
     */
    public static void injectExercisePresenter(
            TrainingPlanFragment instance,
            ExercisePresenter exercisePresenter)
    {
        instance.exercisePresenter = exercisePresenter;
    }
}
