/*
 * Qualifier for the Context binding ApplicationModule fills with the application.
 */
package br.com.qualerio.progress.di.qualifier

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class ApplicationContext
