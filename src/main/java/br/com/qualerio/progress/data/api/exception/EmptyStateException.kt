/*
 * Unchecked exception with no message or cause; ApiExceptionMapper does not return it.
 */
package br.com.qualerio.progress.data.api.exception

class EmptyStateException : RuntimeException()
