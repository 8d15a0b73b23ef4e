/*
 * Carries the plataform and receipt strings; data-class equality compares both values.
 */
package br.com.qualerio.progress.data.model.requests

data class ReceiptRequest(var plataform: String, var receipt: String)
