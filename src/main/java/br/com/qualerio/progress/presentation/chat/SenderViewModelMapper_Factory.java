/*
 * Dagger factory that builds a new SenderViewModelMapper on each get from the Context its provider
 * supplies. In DaggerChatComponent, that provider is the cached activity context.
 */
package br.com.qualerio.progress.presentation.chat;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SenderViewModelMapper_Factory implements Factory<SenderViewModelMapper> {
  private final Provider<Context> contextProvider;

  public SenderViewModelMapper_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SenderViewModelMapper get() {
    return new SenderViewModelMapper(contextProvider.get());
  }

  public static SenderViewModelMapper_Factory create(Provider<Context> contextProvider) {
    return new SenderViewModelMapper_Factory(contextProvider);
  }
}
