/*
 * Forwards an exception from a callback to a CompletableEmitter as its error.
 */
package br.com.qualerio.progress.util

import io.reactivex.CompletableEmitter

internal class GoogleFitSendError(private val emitter: CompletableEmitter) :
    Function1<Exception, Unit> {
    override fun invoke(it: Exception) {
        emitter.onError(it)
    }
}
