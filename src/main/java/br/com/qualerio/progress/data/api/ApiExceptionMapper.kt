/*
 * Turns failures from Retrofit calls into the app's own exceptions for the call adapter's error
 * path: HTTP 401 becomes UnauthorizedException, other HTTP errors UnexpectedException, timeouts
 * TimeOutException, other I/O failures NoInternetException, and anything else passes through
 * unchanged.
 */
package br.com.qualerio.progress.data.api

import br.com.qualerio.progress.data.api.exception.NoInternetException
import br.com.qualerio.progress.data.api.exception.TimeOutException
import br.com.qualerio.progress.data.api.exception.UnauthorizedException
import br.com.qualerio.progress.data.api.exception.UnexpectedException
import java.io.IOException
import java.net.SocketTimeoutException
import retrofit2.HttpException

object ApiExceptionMapper {

    fun map(throwable: Throwable): Throwable {

        when (throwable) {
            is HttpException -> {
                val response = throwable.response()!!
                return when {
                    response.code() == 401 -> UnauthorizedException()
                    else -> UnexpectedException()
                }
            }
            is SocketTimeoutException -> {
                return TimeOutException()
            }
            is IOException -> {
                return NoInternetException()
            }
            else -> {
                return throwable
            }
        }
    }

}
