/*
 * Drives the chat screen: registerUser creates the chat user, initChat then opens a chat for that
 * user and loads its first message list, and after that sendMessage and getMessages exchange
 * messages with the repository. Both later calls read the user and chat ids stored during that
 * sequence, so they must run after registration succeeds. The isPooling flag is shared by sending
 * and polling so that a poll is skipped while another request is running. Every subscription is
 * added to compositeDisposable, and results reach ChatView.
 */
package br.com.qualerio.progress.presentation.chat

import br.com.qualerio.progress.data.model.ChatEntity
import br.com.qualerio.progress.data.model.ChatUserEntity
import br.com.qualerio.progress.data.repository.ChatRepository
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.di.qualifier.PerScene
import br.com.qualerio.progress.presentation.base.BaseChatPresenter
import br.com.qualerio.progress.presentation.mapper.ErrorViewModelMapper

import io.reactivex.rxkotlin.addTo

import javax.inject.Inject

@PerScene
class ChatPresenter @Inject constructor(
        private var chatRepository: ChatRepository,
        private var errorViewModelMapper: ErrorViewModelMapper,
        private var chatMessageViewModelMapper: ChatMessageViewModelMapper,
        subscriberOn: ThreadExecutor,
        observerOn: PostThreadExecutor,
        private val view: ChatView
) : BaseChatPresenter(subscriberOn, observerOn) {
    // true while a request is running; getMessages skips polling meanwhile
    private var isPooling = false
    /**
     * Placeholders until registerUser and initChat replace them; requests sent earlier carry the
     * ids of these no-argument instances.
     */
    private var chatEntity = ChatEntity()
    private var chatUserEntity = ChatUserEntity()

    /**
     * Loading is dismissed as soon as the user exists, before initChat finishes; a creation error
     * is mapped and shown instead.
     */
    fun registerUser(request: RegisterUserRequest) {
        execute(chatRepository.createUserChat(request)).subscribe(
                {
                    chatUserEntity = it
                    initChat(it)
                    view.dismissLoading()
                },
                {
                    view.dismissLoading()
                    view.displayCustomError(errorViewModelMapper.map(it))
                }
        ).addTo(compositeDisposable)
    }

    /**
     * The new user is the only participant in the request; on success the chat is stored before
     * getMessages runs so it can use its id, and initMessageList = true makes the view replace its
     * list.
     */
    private fun initChat(chatUserEntity: ChatUserEntity) {
        execute(chatRepository.initChat(ChatRequest(
                chatUserEntity.externalId,
                chatUserEntity.appId,
                chatUserEntity.language,
                listOf(chatUserEntity.id)
        ))).subscribe(
                {
                    chatEntity = it
                    getMessages(initMessageList = true)
                },
                {
                    view.dismissLoading()
                    view.displayCustomError(errorViewModelMapper.map(it))
                }
        ).addTo(compositeDisposable)
    }

    /**
     * Sets isPooling without checking it, so a send always goes out, while polls started meanwhile
     * are skipped until the response resets the flag.
     */
    fun sendMessage(messageString: String, lastMessageId: Long?) {
        isPooling = true
        execute(chatRepository.sendMessage(MessageRequest(
                chatEntity.id,
                chatUserEntity.id,
                messageString,
                lastMessageId
        )))
                .map { chatMessageViewModelMapper.map(it) }
                .subscribe(
                        {
                            isPooling = false
                            view.clearEditText()
                            if (it.isNotEmpty())
                                view.loadMore(it, chatUserEntity.id)
                            else
                                view.enableEditText(true, false)
                            // Polling is resumed on success and on failure alike, so a failed send
                            // does not stop updates.
                            view.resumePooling()
                            view.dismissLoading()
                        },
                        {
                            isPooling = false
                            view.resumePooling()
                            view.dismissLoading()
                            view.displayCustomError(errorViewModelMapper.map(it))
                        }
                ).addTo(compositeDisposable)

    }

    /**
     * While a request is running the call does nothing and is not retried later; passing null for
     * initMessageList throws at the !! once a response arrives.
     */
    fun getMessages(lastMessageId: Long? = null, initMessageList: Boolean? = false) {
        if (!isPooling) {
            isPooling = true
            execute(chatRepository.getMessages(MessageRequest(
                    chatEntity.id,
                    chatUserEntity.id,
                    lastMessageId = lastMessageId
            )))
                    .map { chatMessageViewModelMapper.map(it) }
                    .subscribe(
                            {
                                isPooling = false
                                // Branch order matters: false with 3 messages appends them, true
                                // always replaces the list even when it is empty, and false with
                                // none only re-enables the input.
                                when {
                                    !initMessageList!! && it.isNotEmpty() -> view.loadMore(it, chatUserEntity.id)
                                    initMessageList -> view.setMessages(it, chatUserEntity.id)
                                    else -> view.enableEditText(true, false)
                                }
                                view.hideLoadingChat()
                                view.dismissLoading()
                            },
                            {
                                view.dismissLoading()
                                isPooling = false
                                view.displayCustomError(errorViewModelMapper.map(it))
                            }
                    ).addTo(compositeDisposable)
        }
    }
}
