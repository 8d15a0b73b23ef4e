/*
 * Read-only exercise name, integer duration and Drawable image; unlike most models here, not
 * Serializable.
 */
package br.com.qualerio.progress.data.model

import android.graphics.drawable.Drawable

class ShareExerciseModel (val name: String,
                          val duration: Int,
                          val image: Drawable)
