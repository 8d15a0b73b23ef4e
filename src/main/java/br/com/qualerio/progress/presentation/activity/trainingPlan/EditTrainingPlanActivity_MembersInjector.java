/*
 * Injects a TrainingPlanPresenter into an EditTrainingPlanActivity. The Dagger Provider is stored
 * by the constructor, and each injectMembers call takes one presenter from it and writes it into
 * the activity's presenter field.
 */
package br.com.qualerio.progress.presentation.activity.trainingPlan;

import br.com.qualerio.progress.presentation.presenters.TrainingPlanPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EditTrainingPlanActivity_MembersInjector implements MembersInjector<EditTrainingPlanActivity>
{
    /**
     * Asked only during injectMembers, never in the constructor or in create.
     */
    private final Provider<TrainingPlanPresenter> presenterProvider;

    public EditTrainingPlanActivity_MembersInjector(Provider<TrainingPlanPresenter> presenterProvider)
    {
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<EditTrainingPlanActivity> create(
            Provider<TrainingPlanPresenter> presenterProvider)
    {
        return new EditTrainingPlanActivity_MembersInjector(presenterProvider);
    }

    @Override
    public void injectMembers(EditTrainingPlanActivity instance)
    {
        // Fetching and assigning are split, so the static writer below also serves callers that
        // already hold a presenter.
        injectPresenter(instance, presenterProvider.get());
    }

    /**
     * Overwrites any presenter already set on the activity.
     */
    public static void injectPresenter(
            EditTrainingPlanActivity instance,
            TrainingPlanPresenter presenter)
    {
        instance.presenter = presenter;
    }
}
