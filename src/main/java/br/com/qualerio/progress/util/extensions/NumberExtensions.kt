/*
 * Turns second counts, point totals and meter distances into localized text from string resources.
 * Each formatter picks the largest unit that fits and uses a singular text for exactly one. Every
 * formatter except the distance one returns the raw number when the context is null. Larger units
 * come from integer division, so any remainder is dropped.
 */
package br.com.qualerio.progress.util.extensions

import android.content.Context
import br.com.qualerio.progress.R

/**
 * For example, 125 falls in 61..3599 and shows 125 / 60 = 2 minutes, and 7300 shows 7300 / 3600 =
 * 2 hours. Only exactly 3600 uses the singular hour text, so 3601 through 7199 show a count of 1
 * with the plural hours text. Zero and negative values fall to the last branch, which shows 0
 * seconds.
 */
fun Int.formatSecondsToMostSignificant(context: Context?): String {
    return if (context != null) {
        when {
            this == 1 -> context.getString(R.string.second_mask)
            2 <= this && 59 >= this -> context.getString(R.string.seconds_mask, this)
            this == 60 -> context.getString(R.string.minute_mask)
            61 <= this && 3599 >= this -> context.getString(R.string.minutes_mask, this / 60)
            this == 3600 -> context.getString(R.string.hour_mask)
            this > 3600 -> context.getString(R.string.hours_mask, this / 3600)
            else -> context.getString(R.string.seconds_mask, 0)
        }
    } else {
        toString()
    }
}

/**
 * In this short-unit variant, 1 and 60 pass an explicit 1 to the short masks. The whole range
 * 3600..7199 shows the singular hour text, so 5400 reads as one hour.
 */
fun Int.formatSecondsToMostSignificantResumed(context: Context?): String {
    return if (context != null) {
        when {
            this == 1 -> context.getString(R.string.sec_mask, 1)
            2 <= this && 59 >= this -> context.getString(R.string.sec_mask, this)
            this == 60 -> context.getString(R.string.min_mask, 1)
            61 <= this && 3599 >= this -> context.getString(R.string.min_mask, this / 60)
            3600 <= this && 7199 >= this -> context.getString(R.string.hour_mask)
            this > 7199 -> context.getString(R.string.hours_mask, this / 3600)
            else -> context.getString(R.string.sec_mask, 0)
        }
    } else {
        toString()
    }
}

/**
 * Uses the same branches as the Int short variant. The Long is passed straight to the seconds mask
 * but is divided first for the minute and hour masks.
 */
fun Long.formatSecondsToMostSignificantResumed(context: Context?): String {
    return if (context != null) {
        when {
            this == 1L -> context.getString(R.string.sec_mask, 1)
            2 <= this && 59 >= this -> context.getString(R.string.sec_mask, this)
            this == 60L -> context.getString(R.string.min_mask, 1)
            61 <= this && 3599 >= this -> context.getString(R.string.min_mask, this / 60)
            3600 <= this && 7199 >= this -> context.getString(R.string.hour_mask)
            this > 7199 -> context.getString(R.string.hours_mask, this / 3600)
            else -> context.getString(R.string.sec_mask, 0)
        }
    } else {
        toString()
    }
}

/**
 * Unlike the Int version, this gives the singular hour text to all of 3600..7199, not only to
 * 3600.
 */
fun Long.formatSecondsToMostSignificant(context: Context?): String {
    return if (context != null) {
        when {
            this == 1L -> context.getString(R.string.second_mask)
            2 <= this && 59 >= this -> context.getString(R.string.seconds_mask, this)
            this == 60L -> context.getString(R.string.minute_mask)
            61 <= this && 3599 >= this -> context.getString(R.string.minutes_mask, this / 60)
            3600 <= this && 7199 >= this -> context.getString(R.string.hour_mask)
            this > 7199 -> context.getString(R.string.hours_mask, this / 3600)
            else -> context.getString(R.string.seconds_mask, 0)
        }
    } else {
        toString()
    }
}

/**
 * Only exactly 1 gets the singular point text, while 0 and negative values use the plural mask
 * with the number.
 */
fun Int.formatPoints(context: Context?): String =
    if (context != null) {
        when {
            this == 1 -> context.getString(R.string.point_mask)
            else -> context.getString(R.string.points_mask, this)
        }
    } else {
        toString()
    }

fun Long.formatPoints(context: Context?): String =
    if (context != null) {
        when {
            this == 1L -> context.getString(R.string.point_mask)
            else -> context.getString(R.string.points_mask, this)
        }
    } else {
        toString()
    }

fun Int.formatPointsResumed(context: Context?): String =
    if (context != null) {
        when {
            this == 1 -> context.getString(R.string.pt)
            else -> context.getString(R.string.pts_mask, this)
        }
    } else {
        toString()
    }

fun Long.formatPointsResumed(context: Context?): String =
    if (context != null) {
        when {
            this == 1L -> context.getString(R.string.pt)
            else -> context.getString(R.string.pts_mask, this)
        }
    } else {
        toString()
    }

/**
 * Values from 0 to 999 print as whole meters. From 1000 up they become kilometers with two
 * decimals, so 1234 gives 1.234, which formats as "1.23". Null and negative input both show 0
 * meters. String.format uses the default locale, so the decimal separator can be a comma.
 */
fun Int?.formatMetersDistance(context: Context): String {
    return this?.let { intValue ->
        when {
            intValue in 0..999 -> context.resources.getString(
                R.string.meters_mask,
                intValue
            )

            intValue >= 1000 -> context.resources.getString(
                R.string.kms_mask,
                String.format("%.2f", intValue / 1000f)
            )

            else -> context.resources.getString(R.string.meters_mask, 0)
        }

    } ?: context.resources.getString(R.string.meters_mask, 0)
}
