/*
 * Maps gender codes to localized labels, reduces text to lowercase ASCII, and parses HTML into
 * styled text.
 */
package br.com.qualerio.progress.util.extensions

import android.os.Build
import android.text.Html
import android.text.Spanned
import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import java.text.Normalizer

/**
 * Any value other than the two exact lowercase codes, null included, maps to the not-defined
 * label.
 */
fun String?.extractGender(): String =
    when (this) {
        "male" -> {
            WorkoutApplication.context.getString(R.string.male)
        }
        "female" -> {
            WorkoutApplication.context.getString(R.string.female)
        }
        else -> {
            WorkoutApplication.context.getString(R.string.not_defined)
        }
    }

/**
 * NFD splits accented letters so their base letters survive the ASCII filter. For example, "Ação
 * Rápida" becomes "acao rapida". Punctuation is dropped, and after trimming each run of whitespace
 * becomes the replacement.
 */
fun String?.normalizeToLowerCase(replacement: String = " ") =
    Normalizer.normalize(this.orEmpty(), Normalizer.Form.NFD)
        .replace("[^\\p{ASCII}]".toRegex(), "")
        .replace("[^a-zA-Z0-9\\s]+".toRegex(), "")
        .trim()
        .replace("\\s+".toRegex(), replacement)
        .toLowerCase()

fun String.extractHtml(): Spanned =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(this)
    }
