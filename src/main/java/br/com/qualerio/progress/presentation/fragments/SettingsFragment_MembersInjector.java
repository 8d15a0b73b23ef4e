/*
 * Fills two presenter fields of an existing SettingsFragment. injectMembers asks the
 * CorporatePresenter provider first and the SubscriptionAdminPresenter provider second, and
 * assigns each result through its own static setter. Both providers are fixed at construction and
 * reused for every injectMembers call, and create only wraps the constructor with the same
 * argument order.
 */
package br.com.qualerio.progress.presentation.fragments;

import br.com.qualerio.progress.presentation.presenters.CorporatePresenter;
import br.com.qualerio.progress.presentation.presenters.SubscriptionAdminPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsFragment_MembersInjector implements MembersInjector<SettingsFragment> {
  private final Provider<CorporatePresenter> corporatePresenterProvider;

  private final Provider<SubscriptionAdminPresenter> subsAdminPresenterProvider;

  public SettingsFragment_MembersInjector(
      Provider<CorporatePresenter> corporatePresenterProvider,
      Provider<SubscriptionAdminPresenter> subsAdminPresenterProvider) {
    this.corporatePresenterProvider = corporatePresenterProvider;
    this.subsAdminPresenterProvider = subsAdminPresenterProvider;
  }

  public static MembersInjector<SettingsFragment> create(
      Provider<CorporatePresenter> corporatePresenterProvider,
      Provider<SubscriptionAdminPresenter> subsAdminPresenterProvider) {
    return new SettingsFragment_MembersInjector(corporatePresenterProvider, subsAdminPresenterProvider);
  }

  @Override
  public void injectMembers(SettingsFragment instance) {
    // Corporate first: if this provider's get() throws, subsAdminPresenter is never assigned on
    // this call.
    injectCorporatePresenter(instance, corporatePresenterProvider.get());
    injectSubsAdminPresenter(instance, subsAdminPresenterProvider.get());
  }

  public static void injectCorporatePresenter(SettingsFragment instance,
      CorporatePresenter corporatePresenter) {
    instance.corporatePresenter = corporatePresenter;
  }

  /**
   * Each setter touches only its own field, so either one can be called alone with a presenter
   * from any source.
   */
  public static void injectSubsAdminPresenter(SettingsFragment instance,
      SubscriptionAdminPresenter subsAdminPresenter) {
    instance.subsAdminPresenter = subsAdminPresenter;
  }
}
