/*
 * Supplies the PostThreadExecutor bound by ApplicationModule. It asks the module for a value on
 * each get() and turns a null result into a NullPointerException. provideObserverOnExecutionThread
 * takes no arguments, so this factory holds only the module and no nested providers.
 */
package br.com.qualerio.progress.di.module;

import br.com.qualerio.progress.di.PostThreadExecutor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideObserverOnExecutionThreadFactory
    implements Factory<PostThreadExecutor> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideObserverOnExecutionThreadFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public PostThreadExecutor get() {
    // Nothing is cached here, so whether callers share one executor depends on what
    // provideObserverOnExecutionThread returns each time.
    return Preconditions.checkNotNull(
        module.provideObserverOnExecutionThread(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ApplicationModule_ProvideObserverOnExecutionThreadFactory create(
      ApplicationModule module) {
    return new ApplicationModule_ProvideObserverOnExecutionThreadFactory(module);
  }

  /** Proxies {@link ApplicationModule#provideObserverOnExecutionThread()}. */
  public static PostThreadExecutor proxyProvideObserverOnExecutionThread(
      ApplicationModule instance) {
    // Same null check as get(), for callers that already hold a module.
    return Preconditions.checkNotNull(
        instance.provideObserverOnExecutionThread(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
