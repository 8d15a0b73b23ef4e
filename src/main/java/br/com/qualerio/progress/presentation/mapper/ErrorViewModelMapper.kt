package br.com.qualerio.progress.presentation.mapper

import android.content.Context
import android.text.TextUtils
import androidx.annotation.StringRes
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.api.exception.NoInternetException
import br.com.qualerio.progress.di.qualifier.ActivityContext
import br.com.qualerio.progress.presentation.model.ErrorAction
import br.com.qualerio.progress.presentation.model.ErrorViewModel
import javax.inject.Inject

class ErrorViewModelMapper @Inject constructor(@ActivityContext private val context: Context) {

  @StringRes
  private var noInternetErrorTitle: Int = R.string.something_wrong

  @StringRes
  private var noInternetErrorMsg: Int = R.string.error_offline_msg

  /**
   * Traduz throwables para objetos que são entendidos pela UI.
   */
  fun map(throwable: Throwable): ErrorViewModel {
    // Falls back to the generic string when the throwable has no message or an empty one, so
    // messageStr is never empty.
    val errorMessage: String =
      if (throwable.message != null && !TextUtils.isEmpty(throwable.message
            .toString())
      ) {
        throwable.message.toString()
      } else {
        context.getString(R.string.something_wrong)
      }

    // Offline errors get their own title, message and a retry option. Every other throwable takes
    // the generic path.
    return if (throwable is NoInternetException) {
      mapNoInternetException(errorMessage)
    } else {
      mapUnexpectedException(errorMessage)
    }
  }

  /**
   * Método criado para fazer o achado de exceptions relacionadas a falta de acesso ao internet.
   * Este método utiliza a implementação de {@see ErrorViewModel} para realizar a impressão de
   * mensagens no display e decisão de navegação de telas.
   *
   * @return {@see ErrorViewModel}
   */
  private fun mapNoInternetException(errorMessage: String): ErrorViewModel {
    // The resource message describes the offline state. messageStr still carries the throwable's
    // own text.
    return ErrorViewModel(
      message = noInternetErrorMsg,
      title = noInternetErrorTitle,
      action = ErrorAction.DISPLAY_DIALOG_AND_NAVIGATE_BACK,
      showRetry = true,
      messageStr = errorMessage
    )
  }

  /**
   * Para quaisquer exceptions no qual o mapeamento feito não é "dedicado" será criado um
   * {@see ErrorViewModel} padrão.
   *
   * @return {@see ErrorViewModel}
   */
  private fun mapUnexpectedException(errorMessage: String): ErrorViewModel {
    // Unexpected errors share the dialog-and-back action but never offer retry.
    return ErrorViewModel(
      message = R.string.an_error_has_occurred_try_again,
      messageStr = errorMessage,
      title = R.string.error,
      action = ErrorAction.DISPLAY_DIALOG_AND_NAVIGATE_BACK,
      showRetry = false
    )
  }
}
