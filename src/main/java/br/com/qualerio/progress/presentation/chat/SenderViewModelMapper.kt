/*
 * Converts a chat user entity into the view model for a message sender, using the activity context
 * to append a localized string to the sender's name.
 */
package br.com.qualerio.progress.presentation.chat

import android.content.Context
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.ChatUserEntity
import br.com.qualerio.progress.di.qualifier.ActivityContext
import br.com.qualerio.progress.presentation.mapper.ViewModelMapper
import javax.inject.Inject

class SenderViewModelMapper @Inject constructor(
    @ActivityContext
    val context: Context
): ViewModelMapper<ChatUserViewModel, ChatUserEntity>() {
    override fun map(model: ChatUserEntity): ChatUserViewModel {
        // Every nullable field except id is force-unwrapped, so a null name, avatar URL, external
        // id or app id throws here.
        return ChatUserViewModel(
            id = model.id,
            name = "${model.name!!} ${context.getString(R.string.at)}",
            avatarUrl = model.avatarUrl!!,
            externalId = model.externalId!!,
            appId = model.appId!!
        )
    }
}
