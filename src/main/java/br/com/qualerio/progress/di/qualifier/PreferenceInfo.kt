/*
 * Runtime-retained Dagger qualifier that separates bindings sharing the same type.
 */
package br.com.qualerio.progress.di.qualifier

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class PreferenceInfo
