/*
 * ApiExceptionMapper returns this for I/O failures other than socket timeouts.
 */
package br.com.qualerio.progress.data.api.exception

class NoInternetException : RuntimeException()
