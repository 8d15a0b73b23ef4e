package br.com.qualerio.progress.presentation.base

import android.content.Context

import br.com.qualerio.progress.di.qualifier.ActivityContext
import br.com.qualerio.progress.di.qualifier.PerScene

import dagger.Module
import dagger.Provides

/**
 * Base module of a scene (one screen's graph): it hands out the screen's activity context.
 */
@Module
open class SceneModule(private val context: Context) {

    @Provides
    @PerScene
    @ActivityContext
    fun provideActivityContext(): Context {
        return context
    }
}
