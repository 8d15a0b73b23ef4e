/*
 * Pairs a success flag with a list of log entries in one serializable value.
 */
package br.com.qualerio.progress.data.model.requests

import br.com.qualerio.progress.data.model.Log
import java.io.Serializable

data class HistoryRequest(
        var success: Boolean,
        val logs: List<Log>) : Serializable
