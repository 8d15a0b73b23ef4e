/*
 * Supplies the ThreadExecutor bound by ApplicationModule by calling
 * provideSubscriberOnThreadExecutor. That method takes no arguments, so the factory keeps only the
 * module.
 */
package br.com.qualerio.progress.di.module;

import br.com.qualerio.progress.di.ThreadExecutor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideSubscriberOnThreadExecutorFactory
    implements Factory<ThreadExecutor> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideSubscriberOnThreadExecutorFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public ThreadExecutor get() {
    // The module method is called afresh on every get(). A null result throws NullPointerException
    // with the message below instead of reaching the caller.
    return Preconditions.checkNotNull(
        module.provideSubscriberOnThreadExecutor(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ApplicationModule_ProvideSubscriberOnThreadExecutorFactory create(
      ApplicationModule module) {
    return new ApplicationModule_ProvideSubscriberOnThreadExecutorFactory(module);
  }

  /** Proxies {@link ApplicationModule#provideSubscriberOnThreadExecutor()}. */
  public static ThreadExecutor proxyProvideSubscriberOnThreadExecutor(ApplicationModule instance) {
    // Same check as get(), for callers that already hold the module.
    return Preconditions.checkNotNull(
        instance.provideSubscriberOnThreadExecutor(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
