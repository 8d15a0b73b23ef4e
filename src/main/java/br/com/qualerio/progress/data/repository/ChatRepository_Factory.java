/*
 * Builds a new ChatRepository each time Dagger calls get, taking a ChatApi and a Context from the
 * two providers at that moment rather than when the factory is built.
 */
package br.com.qualerio.progress.data.repository;

import android.content.Context;

import br.com.qualerio.progress.data.api.ChatApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatRepository_Factory implements Factory<ChatRepository> {
  private final Provider<ChatApi> chatApiProvider;

  private final Provider<Context> contextProvider;

  public ChatRepository_Factory(Provider<ChatApi> chatApiProvider,
      Provider<Context> contextProvider) {
    this.chatApiProvider = chatApiProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ChatRepository get() {
    // The providers are asked in the constructor's parameter order, chat API first and then
    // context. Any reuse of instances is up to the providers, because this factory keeps nothing.
    return new ChatRepository(chatApiProvider.get(), contextProvider.get());
  }

  public static ChatRepository_Factory create(Provider<ChatApi> chatApiProvider,
      Provider<Context> contextProvider) {
    return new ChatRepository_Factory(chatApiProvider, contextProvider);
  }
}
