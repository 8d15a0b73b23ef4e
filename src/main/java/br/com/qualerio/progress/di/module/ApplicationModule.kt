/*
 * Supplies the bindings for ApplicationComponent from the WorkoutApplication passed to its
 * constructor. The application object is exposed twice, as a qualified Context and as a plain
 * Application. Two scheduler holders, one on io() for background work and one on the Android main
 * thread, are cached as singletons. The preferences are cached the same way. ChatApi and
 * ChatRepository are built from other bindings under the PerScene scope.
 */
package br.com.qualerio.progress.di.module

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.data.api.ChatApi
import br.com.qualerio.progress.data.mapper.ChatEntityRequestMapper
import br.com.qualerio.progress.data.repository.ChatRepository
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.di.qualifier.ApplicationContext
import br.com.qualerio.progress.di.qualifier.PerScene

import dagger.Module
import dagger.Provides

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import javax.inject.Singleton

@Module
class ApplicationModule(private val application: WorkoutApplication) {

    @Provides
    @ApplicationContext
    fun provideApplicationContext(): Context {
        return application
    }

    @Provides
    fun provideApplication(): Application {
        return application
    }

    /**
     * RxJava's io() pool grows as needed, which suits blocking work such as network or disk calls.
     */
    @Provides
    @Singleton
    fun provideSubscriberOnThreadExecutor(): ThreadExecutor {
        return ThreadExecutor(Schedulers.io())
    }

    @Provides
    @Singleton
    fun provideObserverOnExecutionThread(): PostThreadExecutor {
        return PostThreadExecutor(AndroidSchedulers.mainThread())
    }

    /**
     * MODE_PRIVATE keeps the "app" file readable only by this app; the singleton scope returns one
     * instance per component.
     */
    @Provides
    @Singleton
    fun provideSharedPreferences(): SharedPreferences {
        return application.getSharedPreferences("app", Context.MODE_PRIVATE)
    }

    @Provides
    @PerScene
    fun provideChatApi(chatEntityRequestMapper: ChatEntityRequestMapper): ChatApi {
        return ChatApi(chatEntityRequestMapper)
    }

    @Provides
    @PerScene
    fun provideChatRepository(chatApi: ChatApi, @ApplicationContext context: Context): ChatRepository {
        return ChatRepository(chatApi, context)
    }

}
