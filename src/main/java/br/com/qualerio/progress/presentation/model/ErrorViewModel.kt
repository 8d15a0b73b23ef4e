package br.com.qualerio.progress.presentation.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * message defaults to 0 and messageStr to "", not null, so a null check alone does not reveal an
 * unset message. title and errorIcon default to null.
 */
data class ErrorViewModel (

  /**
   * The error code.
   */
  var code: Int = 0,
  /**
   * A string resource representing the message of the error.
   */
  @StringRes var message: Int? = 0,

  var messageStr: String? = "",
  /**
   * A string resource representing the title of the error.
   */
  @StringRes var title: Int? = null,
  /**
   * The action that will be taken when the error is shown.
   */
  var action: ErrorAction = ErrorAction.NONE,

  /**
   * Determines whether or not a retry functionality is provided for the error.
   */
  var showRetry: Boolean = false,
  /**
   * An icon that represents the error.
   */
  @DrawableRes var errorIcon: Int? = null
)
