/*
 * ApiExceptionMapper returns this for any HTTP error status other than 401.
 */
package br.com.qualerio.progress.data.api.exception

class UnexpectedException : RuntimeException()
