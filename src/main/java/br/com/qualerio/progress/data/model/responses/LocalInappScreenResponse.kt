/*
 * Wraps a read-only list of LocalInappScreen entries, with no success flag.
 */
package br.com.qualerio.progress.data.model.responses

import br.com.qualerio.progress.data.model.LocalInappScreen

class LocalInappScreenResponse(val screens: List<LocalInappScreen>)
