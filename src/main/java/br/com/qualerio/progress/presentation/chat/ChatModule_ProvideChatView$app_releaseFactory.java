/*
 * Dagger factory that exposes ChatModule's ChatView as a binding by calling the module method on
 * each get. Both get and the static proxy reject a null result and fail with the message shown,
 * because the provider method is not marked nullable.
 */
package br.com.qualerio.progress.presentation.chat;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ChatModule_ProvideChatView$app_releaseFactory implements Factory<ChatView> {
  private final ChatModule module;

  public ChatModule_ProvideChatView$app_releaseFactory(ChatModule module) {
    this.module = module;
  }

  @Override
  public ChatView get() {
    return Preconditions.checkNotNull(module.provideChatView$app_release(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ChatModule_ProvideChatView$app_releaseFactory create(ChatModule module) {
    return new ChatModule_ProvideChatView$app_releaseFactory(module);
  }

  public static ChatView proxyProvideChatView$app_release(ChatModule module) {
    return Preconditions.checkNotNull(module.provideChatView$app_release(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
