/*
 * Hands Dagger the activity context that a SceneModule was built with, for one screen's graph. A
 * null context throws a NullPointerException with the message below.
 */
package br.com.qualerio.progress.presentation.base;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SceneModule_ProvideActivityContextFactory implements Factory<Context> {
  private final SceneModule module;

  public SceneModule_ProvideActivityContextFactory(SceneModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    // This factory caches nothing despite the PerScene scope. Each get calls the module again,
    // which returns the same stored context every time.
    return Preconditions.checkNotNull(
        module.provideActivityContext(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static SceneModule_ProvideActivityContextFactory create(SceneModule module) {
    return new SceneModule_ProvideActivityContextFactory(module);
  }

  /** Proxies {@link SceneModule#provideActivityContext()}. */
  public static Context proxyProvideActivityContext(SceneModule instance) {
    return Preconditions.checkNotNull(
        instance.provideActivityContext(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
