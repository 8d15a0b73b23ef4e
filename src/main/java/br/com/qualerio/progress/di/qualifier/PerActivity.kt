/*
 * Scope annotation; a component carrying it caches one instance per binding.
 */
package br.com.qualerio.progress.di.qualifier

import javax.inject.Scope

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class PerActivity
