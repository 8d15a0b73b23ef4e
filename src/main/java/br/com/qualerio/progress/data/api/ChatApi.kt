/*
 * Gives the chat screens their server calls: registering a user, opening a chat, and fetching and
 * sending messages, each returned as a Single from ChatService. The service is built through
 * BaseApi.build with ChatInterceptor, so its calls also go through the shared profile handling and
 * error mapping. Sending first turns the MessageRequest into a body with ChatEntityRequestMapper.
 */
package br.com.qualerio.progress.data.api

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.data.api.interceptor.ChatInterceptor
import br.com.qualerio.progress.data.api.service.ChatService
import br.com.qualerio.progress.data.mapper.ChatEntityRequestMapper
import br.com.qualerio.progress.data.model.ChatEntity
import br.com.qualerio.progress.data.model.ChatMessageEntity
import br.com.qualerio.progress.data.model.ChatUserEntity
import br.com.qualerio.progress.data.preferences.SettingsPreferences
import br.com.qualerio.progress.presentation.chat.ChatRequest
import br.com.qualerio.progress.presentation.chat.MessageRequest
import br.com.qualerio.progress.presentation.chat.RegisterUserRequest
import io.reactivex.Single
import javax.inject.Inject

class ChatApi @Inject constructor(
    private var chatEntityRequestMapper: ChatEntityRequestMapper
) : BaseApi(){

    /**
     * Created once for each ChatApi instance, during construction. It reads
     * WorkoutApplication.context, so that context must exist before injection. The alternate server
     * address (route debug/set_server_address), when one is set, serves the chat too, as in APIClient.
     */
    private var chatService: ChatService =
        build(SettingsPreferences.getServerAltAddress().ifEmpty { null }?.let { "$it/" }
            ?: WorkoutApplication.context.resources.getString(R.string.chat_url), ChatInterceptor())
            .create(ChatService::class.java)

    fun userChat(request: RegisterUserRequest): Single<ChatUserEntity> {
        return chatService.initUser(request)
    }

    fun initChat(request: ChatRequest): Single<ChatEntity> {
        return chatService.initChat(request)
    }


    fun getMessages(request: MessageRequest): Single<List<ChatMessageEntity>> {
        // Only chatId, sender and lastMessageId from the request reach the service here; nothing
        // else in MessageRequest is sent.
        return chatService.getMessages(request.chatId, request.sender, request.lastMessageId)
    }

    fun sendMessage(request: MessageRequest): Single<List<ChatMessageEntity>> {
        // Unlike getMessages, the body comes from the mapper, with chatId passed on its own; the
        // answer is a list of messages, not the single one sent.
        return chatService.sendMessage(request.chatId, chatEntityRequestMapper.map(request))
    }

}
