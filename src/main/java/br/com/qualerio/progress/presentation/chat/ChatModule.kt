/*
 * Dagger module for the chat scene that provides the ChatView passed to its constructor, the same
 * instance for the whole scene.
 */
package br.com.qualerio.progress.presentation.chat

import android.content.Context

import br.com.qualerio.progress.di.qualifier.PerScene
import br.com.qualerio.progress.presentation.base.SceneModule

import dagger.Module
import dagger.Provides

@Module
class ChatModule(private val chatView: ChatView, context: Context) : SceneModule(context) {
    @PerScene
    @Provides
    internal fun provideChatView(): ChatView {
        return chatView
    }
}
