/*
 * Lifecycle contract for popups: bundle input, back handling, image loading.
 */
package br.com.qualerio.progress.presentation.base

import android.os.Bundle

interface BasePopUp {
    fun readBundle(bundle: Bundle?)
    fun onBackPress()
    fun handlePopup()
    fun loadPopupImage(imageUrl: String)
}
