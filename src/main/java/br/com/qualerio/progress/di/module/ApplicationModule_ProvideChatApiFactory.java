package br.com.qualerio.progress.di.module;

import br.com.qualerio.progress.data.api.ChatApi;
import br.com.qualerio.progress.data.mapper.ChatEntityRequestMapper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the ChatApi bound by ApplicationModule. The module method is handed a mapper taken
 * from chatEntityRequestMapperProvider, and its result is what callers get.
 */
public final class ApplicationModule_ProvideChatApiFactory implements Factory<ChatApi> {
  private final ApplicationModule module;

  private final Provider<ChatEntityRequestMapper> chatEntityRequestMapperProvider;

  public ApplicationModule_ProvideChatApiFactory(
      ApplicationModule module, Provider<ChatEntityRequestMapper> chatEntityRequestMapperProvider) {
    this.module = module;
    this.chatEntityRequestMapperProvider = chatEntityRequestMapperProvider;
  }

  @Override
  public ChatApi get() {
    // chatEntityRequestMapperProvider.get() runs on every call and nothing is cached here. A null from
    // provideChatApi throws NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideChatApi(chatEntityRequestMapperProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ApplicationModule_ProvideChatApiFactory create(
      ApplicationModule module, Provider<ChatEntityRequestMapper> chatEntityRequestMapperProvider) {
    return new ApplicationModule_ProvideChatApiFactory(module, chatEntityRequestMapperProvider);
  }

  /** Proxies {@link ApplicationModule#provideChatApi(ChatEntityRequestMapper)}. */
  public static ChatApi proxyProvideChatApi(
      ApplicationModule instance, ChatEntityRequestMapper chatEntityRequestMapper) {
    // Applies the same null check as get(), for callers that already hold a module and a mapper.
    return Preconditions.checkNotNull(
        instance.provideChatApi(chatEntityRequestMapper),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
