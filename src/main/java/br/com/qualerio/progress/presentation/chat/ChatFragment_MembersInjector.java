/*
 * Dagger members injector that sets ChatFragment's presenter field from a provider. The static
 * injectPresenter lets a component assign a presenter it already holds without building an
 * injector.
 */
package br.com.qualerio.progress.presentation.chat;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ChatFragment_MembersInjector implements MembersInjector<ChatFragment> {
  private final Provider<ChatPresenter> presenterProvider;

  public ChatFragment_MembersInjector(Provider<ChatPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<ChatFragment> create(Provider<ChatPresenter> presenterProvider) {
    return new ChatFragment_MembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(ChatFragment instance) {
    // The provider is queried on every injection.
    injectPresenter(instance, presenterProvider.get());
  }

  public static void injectPresenter(ChatFragment instance, ChatPresenter presenter) {
    instance.presenter = presenter;
  }
}
