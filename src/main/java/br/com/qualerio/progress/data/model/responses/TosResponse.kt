/*
 * Pairs a read-only success flag with a non-null Tos.
 */
package br.com.qualerio.progress.data.model.responses

import br.com.qualerio.progress.data.model.Tos

class TosResponse(
        val success: Boolean,
        val tos: Tos
)
