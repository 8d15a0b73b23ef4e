/*
 * Hands an EditWeekTrainingPlanActivity its TrainingPlanPresenter. The presenter is obtained from
 * a Dagger Provider when injectMembers runs and placed in the activity's presenter field. Building
 * the injector through create has no effect on any activity.
 */
package br.com.qualerio.progress.presentation.activity.trainingPlan;

import br.com.qualerio.progress.presentation.presenters.TrainingPlanPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EditWeekTrainingPlanActivity_MembersInjector implements MembersInjector<EditWeekTrainingPlanActivity>
{
    /**
     * One get per injection; the same provider may serve many activities.
     */
    private final Provider<TrainingPlanPresenter> presenterProvider;

    public EditWeekTrainingPlanActivity_MembersInjector(Provider<TrainingPlanPresenter> presenterProvider)
    {
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<EditWeekTrainingPlanActivity> create(
            Provider<TrainingPlanPresenter> presenterProvider)
    {
        return new EditWeekTrainingPlanActivity_MembersInjector(presenterProvider);
    }

    @Override
    public void injectMembers(EditWeekTrainingPlanActivity instance)
    {
        // Resolution happens here, so any error from the provider's own dependencies appears at
        // injection time.
        injectPresenter(instance, presenterProvider.get());
    }

    /**
     * A plain field write with no null check.
     */
    public static void injectPresenter(
            EditWeekTrainingPlanActivity instance,
            TrainingPlanPresenter presenter)
    {
        instance.presenter = presenter;
    }
}
