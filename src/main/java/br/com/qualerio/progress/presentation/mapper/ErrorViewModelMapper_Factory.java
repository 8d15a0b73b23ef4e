/*
 * Builds a new ErrorViewModelMapper on every get() call, passing it whatever Context the held
 * Provider returns at that moment; create is a static shortcut for the constructor.
 */
package br.com.qualerio.progress.presentation.mapper;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ErrorViewModelMapper_Factory implements Factory<ErrorViewModelMapper> {
  private final Provider<Context> contextProvider;

  public ErrorViewModelMapper_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ErrorViewModelMapper get() {
    return new ErrorViewModelMapper(contextProvider.get());
  }

  public static ErrorViewModelMapper_Factory create(Provider<Context> contextProvider) {
    return new ErrorViewModelMapper_Factory(contextProvider);
  }
}
