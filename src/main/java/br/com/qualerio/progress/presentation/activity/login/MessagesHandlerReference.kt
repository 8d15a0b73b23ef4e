/*
 * Delegates to a reference bound to this activity's messagesHandler, so reads and writes reach it.
 */
package br.com.qualerio.progress.presentation.activity.login

import android.os.Handler
import kotlin.reflect.KMutableProperty0

class MessagesHandlerReference(activity: LoginChatActivity) :
    KMutableProperty0<Handler> by activity::messagesHandler
