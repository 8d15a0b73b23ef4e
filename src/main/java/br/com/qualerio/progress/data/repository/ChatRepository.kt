/*
 * Gives the chat screens Rx access to the chat backend through an injected ChatApi. Each method
 * hands its request object straight to the matching API call and returns that Single unchanged.
 * Registering a user, starting a chat, and reading or sending messages are separate calls, so
 * callers decide their order.
 */
package br.com.qualerio.progress.data.repository

import android.content.Context

import br.com.qualerio.progress.data.api.ChatApi
import br.com.qualerio.progress.data.model.ChatEntity
import br.com.qualerio.progress.data.model.ChatMessageEntity
import br.com.qualerio.progress.data.model.ChatUserEntity
import br.com.qualerio.progress.di.qualifier.ApplicationContext
import br.com.qualerio.progress.presentation.chat.ChatRequest
import br.com.qualerio.progress.presentation.chat.MessageRequest
import br.com.qualerio.progress.presentation.chat.RegisterUserRequest

import io.reactivex.Single

import javax.inject.Inject

/**
 * Unlike the other repositories, this one uses the injected ChatApi rather than the static
 * APIClient, so its Singles are never null.
 */
class ChatRepository @Inject constructor(private val chatApi: ChatApi
                                        , @ApplicationContext context: Context): BaseRepository(context) {

    fun createUserChat(request: RegisterUserRequest): Single<ChatUserEntity>{
        return chatApi.userChat(request)
    }

    fun initChat(request: ChatRequest):Single<ChatEntity>{
        return chatApi.initChat(request)
    }

    fun getMessages(request: MessageRequest): Single<List<ChatMessageEntity>> {
        return chatApi.getMessages(request)
    }

    /**
     * It takes the same MessageRequest type as getMessages and also returns a message list.
     */
    fun sendMessage(request: MessageRequest): Single<List<ChatMessageEntity>> {
        return chatApi.sendMessage(request)
    }
}
