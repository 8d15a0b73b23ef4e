/*
 * Puts a TrainingPlanPresenter into the presenter field of a CompleteTrainingPlanActivity. create
 * wraps the Dagger Provider in a new injector, and injectMembers resolves the provider at the
 * moment an activity is injected.
 */
package br.com.qualerio.progress.presentation.activity.trainingPlan;

import br.com.qualerio.progress.presentation.presenters.TrainingPlanPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CompleteTrainingPlanActivity_MembersInjector implements MembersInjector<CompleteTrainingPlanActivity>
{
    /**
     * Resolved lazily; sharing of the presenter across activities follows the provider's binding.
     */
    private final Provider<TrainingPlanPresenter> presenterProvider;

    public CompleteTrainingPlanActivity_MembersInjector(Provider<TrainingPlanPresenter> presenterProvider)
    {
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<CompleteTrainingPlanActivity> create(
            Provider<TrainingPlanPresenter> presenterProvider)
    {
        return new CompleteTrainingPlanActivity_MembersInjector(presenterProvider);
    }

    @Override
    public void injectMembers(CompleteTrainingPlanActivity instance)
    {
        // If get throws, the exception propagates and presenter keeps its previous value.
        injectPresenter(instance, presenterProvider.get());
    }

    /**
     * Usable alone to set the presenter without a provider.
     */
    public static void injectPresenter(
            CompleteTrainingPlanActivity instance,
            TrainingPlanPresenter presenter)
    {
        instance.presenter = presenter;
    }
}
