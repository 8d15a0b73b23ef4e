/*
 * Delegates KMutableProperty0 to a reference bound to the given activity's requestData, so get and
 * set reach that property.
 */
package br.com.qualerio.progress.presentation.activity.login

import br.com.qualerio.progress.data.model.requests.LoginMessageRequest
import kotlin.reflect.KMutableProperty0

class RequestDataReference(activity: LoginChatActivity) :
    KMutableProperty0<LoginMessageRequest> by activity::requestData
