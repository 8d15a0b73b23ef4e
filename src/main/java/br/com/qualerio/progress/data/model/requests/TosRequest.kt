/*
 * Holds an immutable id and locale pair, and is Java-serializable via Serializable.
 */
package br.com.qualerio.progress.data.model.requests

import java.io.Serializable

class TosRequest(
    val id: String,
    val locale: String
) : Serializable
