package br.com.qualerio.progress.di.module;

import br.com.qualerio.progress.data.repository.ChatRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the ChatRepository bound by ApplicationModule, passing the module a ChatRepository
 * taken from chatRepositoryProvider.
 */
public final class ApplicationModule_ProvideChatRepositoryFactory
    implements Factory<ChatRepository> {
  private final ApplicationModule module;

  private final Provider<ChatRepository> chatRepositoryProvider;

  public ApplicationModule_ProvideChatRepositoryFactory(
      ApplicationModule module, Provider<ChatRepository> chatRepositoryProvider) {
    this.module = module;
    this.chatRepositoryProvider = chatRepositoryProvider;
  }

  @Override
  public ChatRepository get() {
    // The nested provider is asked on every get(), so any reuse of instances depends on that
    // provider. A null from provideChatRepository throws NullPointerException instead of reaching
    // the caller.
    return Preconditions.checkNotNull(
        module.provideChatRepository(chatRepositoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ApplicationModule_ProvideChatRepositoryFactory create(
      ApplicationModule module, Provider<ChatRepository> chatRepositoryProvider) {
    return new ApplicationModule_ProvideChatRepositoryFactory(module, chatRepositoryProvider);
  }

  /** Proxies {@link ApplicationModule#provideChatRepository(ChatRepository)}. */
  public static ChatRepository proxyProvideChatRepository(
      ApplicationModule instance, ChatRepository chatRepository) {
    // Applies the same null check as get(), for callers that already hold the module and the
    // argument.
    return Preconditions.checkNotNull(
        instance.provideChatRepository(chatRepository),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
