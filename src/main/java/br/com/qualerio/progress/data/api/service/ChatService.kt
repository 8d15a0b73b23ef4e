/*
 * Declares the Retrofit endpoints of a chat service: creating a chat and a chat user, then sending
 * and fetching a chat's messages. The paths have no leading slash, so Retrofit appends them to the
 * base URL's path instead of replacing it.
 */
package br.com.qualerio.progress.data.api.service

import br.com.qualerio.progress.data.model.ChatEntity
import br.com.qualerio.progress.data.model.ChatMessageEntity
import br.com.qualerio.progress.data.model.ChatUserEntity
import br.com.qualerio.progress.presentation.chat.ChatRequest
import br.com.qualerio.progress.presentation.chat.MessageRequest
import br.com.qualerio.progress.presentation.chat.RegisterUserRequest

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ChatService {

    @POST("chats")
    fun initChat(@Body request: ChatRequest): Single<ChatEntity>

    @POST("users")
    fun initUser(@Body request: RegisterUserRequest): Single<ChatUserEntity>

    @POST("chats/{chatId}/messages/")
    fun sendMessage(@Path("chatId") chatId: Long?, @Body request: MessageRequest): Single<List<ChatMessageEntity>>

    @GET("chats/{chatId}/messages/")
    fun getMessages(@Path("chatId") chatId: Long?, @Query("userId") userId: Long?, @Query("lastMessageId") lastMessageId: Long?): Single<List<ChatMessageEntity>>

}
