/*
 * ApiExceptionMapper returns this when the server answers with HTTP status 401.
 */
package br.com.qualerio.progress.data.api.exception

class UnauthorizedException : RuntimeException()
