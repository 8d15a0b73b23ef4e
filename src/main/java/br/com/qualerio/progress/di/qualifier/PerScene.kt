/*
 * Scope annotation on the ChatApi and ChatRepository providers, one instance per component.
 */
package br.com.qualerio.progress.di.qualifier

import javax.inject.Scope

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class PerScene
