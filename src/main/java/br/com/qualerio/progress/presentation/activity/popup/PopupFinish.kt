/*
 * Callback contract for being told that a popup has finished.
 */
package br.com.qualerio.progress.presentation.activity.popup

interface PopupFinish{
    fun onPopUpFinish()
}
