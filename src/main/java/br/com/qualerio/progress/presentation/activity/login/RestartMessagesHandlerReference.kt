/*
 * Same delegation to messagesHandler as MessagesHandlerReference, and it also exposes the activity
 * as a property.
 */
package br.com.qualerio.progress.presentation.activity.login

import android.os.Handler
import kotlin.reflect.KMutableProperty0

class RestartMessagesHandlerReference(val activity: LoginChatActivity) :
    KMutableProperty0<Handler> by activity::messagesHandler
