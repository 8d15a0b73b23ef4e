/*
 * Dagger factory for ChatPresenter that holds one provider for each of the six constructor
 * arguments. On each get it resolves all six and builds a new presenter. This factory does no
 * caching of its own; DaggerChatComponent wraps it in DoubleCheck so that a component hands out a
 * single presenter.
 */
package br.com.qualerio.progress.presentation.chat;

import br.com.qualerio.progress.data.repository.ChatRepository;
import br.com.qualerio.progress.di.PostThreadExecutor;
import br.com.qualerio.progress.di.ThreadExecutor;
import br.com.qualerio.progress.presentation.mapper.ErrorViewModelMapper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatPresenter_Factory implements Factory<ChatPresenter> {
  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<ErrorViewModelMapper> errorViewModelMapperProvider;

  private final Provider<ChatMessageViewModelMapper> chatMessageViewModelMapperProvider;

  private final Provider<ThreadExecutor> subscriberOnProvider;

  private final Provider<PostThreadExecutor> observerOnProvider;

  private final Provider<ChatView> viewProvider;

  /**
   * Providers are stored unresolved, and nothing is looked up until get runs.
   */
  public ChatPresenter_Factory(Provider<ChatRepository> chatRepositoryProvider,
      Provider<ErrorViewModelMapper> errorViewModelMapperProvider,
      Provider<ChatMessageViewModelMapper> chatMessageViewModelMapperProvider,
      Provider<ThreadExecutor> subscriberOnProvider,
      Provider<PostThreadExecutor> observerOnProvider,
      Provider<ChatView> viewProvider) {
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.errorViewModelMapperProvider = errorViewModelMapperProvider;
    this.chatMessageViewModelMapperProvider = chatMessageViewModelMapperProvider;
    this.subscriberOnProvider = subscriberOnProvider;
    this.observerOnProvider = observerOnProvider;
    this.viewProvider = viewProvider;
  }

  @Override
  public ChatPresenter get() {
    // Arguments are passed by position in this order: repository, error mapper, message mapper,
    // thread executor, post-thread executor, view. A change to the presenter constructor's
    // parameters must be matched here and in create.
    return new ChatPresenter(chatRepositoryProvider.get(), errorViewModelMapperProvider.get(), chatMessageViewModelMapperProvider.get(), subscriberOnProvider.get(), observerOnProvider.get(), viewProvider.get());
  }

  public static ChatPresenter_Factory create(Provider<ChatRepository> chatRepositoryProvider,
      Provider<ErrorViewModelMapper> errorViewModelMapperProvider,
      Provider<ChatMessageViewModelMapper> chatMessageViewModelMapperProvider,
      Provider<ThreadExecutor> subscriberOnProvider,
      Provider<PostThreadExecutor> observerOnProvider,
      Provider<ChatView> viewProvider) {
    // Static creation lets the component build the factory directly from its provider fields.
    return new ChatPresenter_Factory(chatRepositoryProvider, errorViewModelMapperProvider, chatMessageViewModelMapperProvider, subscriberOnProvider, observerOnProvider, viewProvider);
  }
}
