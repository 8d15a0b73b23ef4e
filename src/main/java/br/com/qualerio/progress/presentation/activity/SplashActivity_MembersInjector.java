/*
 * Fills the dynamicLinkManager field of a SplashActivity. injectMembers takes one instance from
 * the provider and hands it to the static setter, which can also be called directly with a ready
 * value.
 */
package br.com.qualerio.progress.presentation.activity;

import br.com.valsatro.app.util.DynamicLinkManager.DynamicLinkManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SplashActivity_MembersInjector implements MembersInjector<SplashActivity> {
  private final Provider<DynamicLinkManager> dynamicLinkManagerProvider;

  public SplashActivity_MembersInjector(Provider<DynamicLinkManager> dynamicLinkManagerProvider) {
    this.dynamicLinkManagerProvider = dynamicLinkManagerProvider;
  }

  public static MembersInjector<SplashActivity> create(
      Provider<DynamicLinkManager> dynamicLinkManagerProvider) {
    return new SplashActivity_MembersInjector(dynamicLinkManagerProvider);
  }

  @Override
  public void injectMembers(SplashActivity instance) {
    // The provider is asked once per injectMembers call, so each injected activity gets whatever
    // that provider yields at that moment.
    injectDynamicLinkManager(instance, dynamicLinkManagerProvider.get());
  }

  public static void injectDynamicLinkManager(
      SplashActivity instance, DynamicLinkManager dynamicLinkManager) {
    // A plain field write with no null check, so a null argument leaves the field null.
    instance.dynamicLinkManager = dynamicLinkManager;
  }
}
