package br.com.qualerio.progress.di.module;

import br.com.qualerio.progress.data.api.ChatApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the ChatApi bound by ApplicationModule. The module method is handed a ChatApi taken
 * from chatApiProvider, and its result is what callers get.
 */
public final class ApplicationModule_ProvideChatApiFactory implements Factory<ChatApi> {
  private final ApplicationModule module;

  private final Provider<ChatApi> chatApiProvider;

  public ApplicationModule_ProvideChatApiFactory(
      ApplicationModule module, Provider<ChatApi> chatApiProvider) {
    this.module = module;
    this.chatApiProvider = chatApiProvider;
  }

  @Override
  public ChatApi get() {
    // chatApiProvider.get() runs on every call and nothing is cached here. A null from
    // provideChatApi throws NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideChatApi(chatApiProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ApplicationModule_ProvideChatApiFactory create(
      ApplicationModule module, Provider<ChatApi> chatApiProvider) {
    return new ApplicationModule_ProvideChatApiFactory(module, chatApiProvider);
  }

  /** Proxies {@link ApplicationModule#provideChatApi(ChatApi)}. */
  public static ChatApi proxyProvideChatApi(ApplicationModule instance, ChatApi chatApi) {
    // Applies the same null check as get(), for callers that already hold a module and a ChatApi.
    return Preconditions.checkNotNull(
        instance.provideChatApi(chatApi),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
