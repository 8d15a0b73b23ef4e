package br.com.qualerio.progress.presentation.base

import android.content.DialogInterface

import br.com.qualerio.progress.presentation.model.ErrorViewModel

/**
 * What a presenter may ask of its screen: loading state, errors, toasts and dialogs.
 */
interface BaseView {
    fun displayLoading()
    fun displayCustomLoading()
    fun dismissLoading()
    fun displayError(errorViewModel: ErrorViewModel?)
    fun showCustomError(errorViewModel: ErrorViewModel)
    fun displayToast(message: String?)
    fun displayDialog(message: String?, onPositiveClickListener: ((DialogInterface, Int) -> Unit)?)
    fun displayDialogAndNavigateBack(message: String?)
    fun displayCustomError(errorViewModel: ErrorViewModel?)
}
