/*
 * Dagger component for the chat scene that combines the application component's bindings with
 * ChatModule to inject a ChatFragment.
 */
package br.com.qualerio.progress.presentation.chat

import br.com.qualerio.progress.di.component.ApplicationComponent
import br.com.qualerio.progress.di.qualifier.PerScene

import dagger.Component

@PerScene
@Component(
    dependencies = [ApplicationComponent::class],
    modules = [ChatModule::class]
)
interface ChatComponent {
    fun inject(chatFragment: ChatFragment)
}
