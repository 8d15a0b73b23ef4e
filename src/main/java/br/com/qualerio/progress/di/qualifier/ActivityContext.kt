/*
 * Qualifier that keeps a binding apart from unqualified ones of its type.
 */
package br.com.qualerio.progress.di.qualifier

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class ActivityContext
