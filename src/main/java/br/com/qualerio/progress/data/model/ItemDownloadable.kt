/*
 * Serializable download entry with nullable checksum; isRest holds only when mode equals "rest".
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

open class ItemDownloadable(
    var type: String,
    var mode: String,
    var url: String,
    var checksum: String?
) : Serializable {

    val isRest get() = mode == "rest"
}
