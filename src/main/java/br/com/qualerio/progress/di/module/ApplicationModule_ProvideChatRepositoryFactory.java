package br.com.qualerio.progress.di.module;

import android.content.Context;

import br.com.qualerio.progress.data.api.ChatApi;
import br.com.qualerio.progress.data.repository.ChatRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the ChatRepository bound by ApplicationModule, passing the module a ChatApi and a
 * Context taken from their providers.
 */
public final class ApplicationModule_ProvideChatRepositoryFactory
    implements Factory<ChatRepository> {
  private final ApplicationModule module;

  private final Provider<ChatApi> chatApiProvider;

  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvideChatRepositoryFactory(
      ApplicationModule module, Provider<ChatApi> chatApiProvider, Provider<Context> contextProvider) {
    this.module = module;
    this.chatApiProvider = chatApiProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ChatRepository get() {
    // The nested providers are asked on every get(), so any reuse of instances depends on those
    // providers. A null from provideChatRepository throws NullPointerException instead of reaching
    // the caller.
    return Preconditions.checkNotNull(
        module.provideChatRepository(chatApiProvider.get(), contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ApplicationModule_ProvideChatRepositoryFactory create(
      ApplicationModule module, Provider<ChatApi> chatApiProvider, Provider<Context> contextProvider) {
    return new ApplicationModule_ProvideChatRepositoryFactory(module, chatApiProvider, contextProvider);
  }

  /** Proxies {@link ApplicationModule#provideChatRepository(ChatApi, Context)}. */
  public static ChatRepository proxyProvideChatRepository(
      ApplicationModule instance, ChatApi chatApi, Context context) {
    // Applies the same null check as get(), for callers that already hold the module and the
    // arguments.
    return Preconditions.checkNotNull(
        instance.provideChatRepository(chatApi, context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
