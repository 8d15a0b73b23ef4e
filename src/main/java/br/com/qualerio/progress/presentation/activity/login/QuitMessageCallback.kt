/*
 * A MaterialDialog callback that does nothing with the dialog it receives.
 */
package br.com.qualerio.progress.presentation.activity.login

import com.afollestad.materialdialogs.MaterialDialog

val QuitMessageCallback = { it: MaterialDialog -> }
