// Stand-in for uCrop's crop screen: centre-crops the input to the asked aspect ratio and size, writes it to the output Uri and returns it.
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle

class UCropActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(UCrop.EXTRA_TITLE) ?: title
        val output = intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)
        try {
            val source = contentResolver.openInputStream(intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)!!)
                .use { BitmapFactory.decodeStream(it) } ?: throw IllegalArgumentException("Not an image")
            val cropped = crop(source)
            contentResolver.openOutputStream(output!!)!!.use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setResult(RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))
        } catch (e: Exception) {
            setResult(UCrop.RESULT_ERROR, Intent().putExtra(UCrop.EXTRA_ERROR, e))
        }
        // Finishes without user input, so RESULT_CANCELED, which the real screen gives when the
        // user backs out, never comes from here.
        finish()
    }

    private fun crop(source: Bitmap): Bitmap {
        val ratio = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, source.width.toFloat()) /
            intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, source.height.toFloat())
        val width = minOf(source.width, (source.height * ratio).toInt()).coerceAtLeast(1)
        val height = minOf(source.height, (source.width / ratio).toInt()).coerceAtLeast(1)
        val scale = minOf(
            1f,
            intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, width) / width.toFloat(),
            intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, height) / height.toFloat()
        )
        val centre = Bitmap.createBitmap(source, (source.width - width) / 2, (source.height - height) / 2, width, height)
        return Bitmap.createScaledBitmap(centre, (width * scale).toInt().coerceAtLeast(1), (height * scale).toInt().coerceAtLeast(1), true)
    }
}
