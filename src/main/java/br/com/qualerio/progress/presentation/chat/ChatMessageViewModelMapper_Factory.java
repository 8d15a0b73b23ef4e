/*
 * Dagger factory that builds a new ChatMessageViewModelMapper on each get from a Context and a
 * SenderViewModelMapper taken from its providers. In DaggerChatComponent, one cached activity
 * context provider feeds both this factory and the sender mapper factory.
 */
package br.com.qualerio.progress.presentation.chat;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatMessageViewModelMapper_Factory implements Factory<ChatMessageViewModelMapper> {
  private final Provider<Context> contextProvider;

  private final Provider<SenderViewModelMapper> senderViewModelMapperProvider;

  public ChatMessageViewModelMapper_Factory(Provider<Context> contextProvider,
      Provider<SenderViewModelMapper> senderViewModelMapperProvider) {
    this.contextProvider = contextProvider;
    this.senderViewModelMapperProvider = senderViewModelMapperProvider;
  }

  @Override
  public ChatMessageViewModelMapper get() {
    // Arguments follow the mapper constructor's order: context first, then the sender mapper.
    return new ChatMessageViewModelMapper(contextProvider.get(), senderViewModelMapperProvider.get());
  }

  public static ChatMessageViewModelMapper_Factory create(Provider<Context> contextProvider,
      Provider<SenderViewModelMapper> senderViewModelMapperProvider) {
    return new ChatMessageViewModelMapper_Factory(contextProvider, senderViewModelMapperProvider);
  }
}
