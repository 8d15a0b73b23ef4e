/*
 * Holds one mutable status code in a companion object, starting at 0.
 */
package br.com.qualerio.progress.util

class RequestManager {
    companion object {
        var STATUS_CODE: Int = 0
    }
}
