/*
 * Supplies ChatApi objects to Dagger: the factory keeps a mapper provider and, on each get call,
 * pulls a mapper from it and builds a new ChatApi around that mapper.
 */
package br.com.qualerio.progress.data.api;

import br.com.qualerio.progress.data.mapper.ChatEntityRequestMapper;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatApi_Factory implements Factory<ChatApi> {
  private final Provider<ChatEntityRequestMapper> chatEntityRequestMapperProvider;

  public ChatApi_Factory(Provider<ChatEntityRequestMapper> chatEntityRequestMapperProvider) {
    this.chatEntityRequestMapperProvider = chatEntityRequestMapperProvider;
  }

  @Override
  public ChatApi get() {
    // Builds a new ChatApi per call; reuse depends on how the provider is scoped.
    return new ChatApi(chatEntityRequestMapperProvider.get());
  }

  public static ChatApi_Factory create(
      Provider<ChatEntityRequestMapper> chatEntityRequestMapperProvider) {
    return new ChatApi_Factory(chatEntityRequestMapperProvider);
  }
}
