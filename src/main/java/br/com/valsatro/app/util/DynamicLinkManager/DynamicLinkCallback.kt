/*
 * Declares how callers hear a link's outcome; only whenThereIsNoLink is required.
 */
package br.com.valsatro.app.util.DynamicLinkManager

interface DynamicLinkCallback {
    fun afterLinkHandle() {}
    fun whenThereIsNoLink()
}
