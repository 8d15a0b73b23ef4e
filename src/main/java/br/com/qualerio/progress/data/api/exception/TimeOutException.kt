/*
 * ApiExceptionMapper returns this when a call fails with SocketTimeoutException.
 */
package br.com.qualerio.progress.data.api.exception

class TimeOutException : RuntimeException()
