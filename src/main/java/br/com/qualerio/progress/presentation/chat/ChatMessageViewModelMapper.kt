/*
 * Turns a ChatMessageEntity into a ChatMessageViewModel by copying the plain fields, mapping the
 * sender through SenderViewModelMapper and deriving the displayed date text from the raw date
 * string.
 */
package br.com.qualerio.progress.presentation.chat

import android.content.Context
import android.text.format.DateUtils

import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.ChatMessageEntity
import br.com.qualerio.progress.di.qualifier.ActivityContext
import br.com.qualerio.progress.presentation.mapper.ViewModelMapper
import br.com.qualerio.progress.presentation.view.dateStringToDate
import br.com.qualerio.progress.presentation.view.dateStringToTime

import java.text.SimpleDateFormat
import java.util.Locale

import javax.inject.Inject

class ChatMessageViewModelMapper @Inject
constructor(@ActivityContext val context: Context,
                     private var senderViewModelMapper: SenderViewModelMapper,
        ) : ViewModelMapper<ChatMessageViewModel, ChatMessageEntity>() {

    override fun map(model: ChatMessageEntity): ChatMessageViewModel {
        // The pattern comes from a string resource and is used with the device locale; a
        // model.date that does not match it makes parse throw a ParseException out of map.
        val formatDate = context.getString(R.string.date_mask_param_utc)
        val df = SimpleDateFormat(formatDate, Locale.getDefault())
        // Arguments are positional, so their order must follow the ChatMessageViewModel
        // constructor, ending with sender and then dateString.
        return ChatMessageViewModel(model.id,
                model.chatId,
                model.content,
                model.viewed,
                model.date,
                senderViewModelMapper.map(model.sender),
                // messages from today show only the time, older ones the date
                if (DateUtils.isToday(df.parse(model.date).time))
                    dateStringToTime(model.date) else dateStringToDate(model.date)
        )
    }
}
