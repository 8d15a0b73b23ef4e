package br.com.qualerio.progress.presentation.model

/**
 * NONE is the default action of ErrorViewModel. The consuming view decides how each value is
 * rendered.
 */
enum class ErrorAction {
  /**
   * No action.
   */
  NONE,
  /**
   * Display a toast.
   */
  DISPLAY_TOAST,
  /**
   * Display a dialog.
   */
  DISPLAY_DIALOG,
  /**
   * Display a dialog and navigate back.
   */
  DISPLAY_DIALOG_AND_NAVIGATE_BACK,
  /**
   * The error is left to be handled by the implementing view.
   */
  CUSTOM_ERROR_HANDLE
}
