// Stand-in for uCrop: starts UCropActivity for result (request code 69), which crops the image to the output Uri.
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Gathers the input and output Uri, aspect ratio, maximum size and Options into one Bundle.
 * Repeating a call overwrites its keys, withOptions merges the options' bundle over what is
 * already set, and start() copies the whole Bundle into the Intent.
 */
class UCrop private constructor(source: Uri, destination: Uri) {

    private val extras = Bundle().apply {
        putParcelable(EXTRA_INPUT_URI, source)
        putParcelable(EXTRA_OUTPUT_URI, destination)
    }

    fun withAspectRatio(x: Float, y: Float) = apply {
        extras.putFloat(EXTRA_ASPECT_RATIO_X, x)
        extras.putFloat(EXTRA_ASPECT_RATIO_Y, y)
    }

    fun withMaxResultSize(width: Int, height: Int) = apply {
        extras.putInt(EXTRA_MAX_SIZE_X, width)
        extras.putInt(EXTRA_MAX_SIZE_Y, height)
    }

    fun withOptions(options: Options) = apply { extras.putAll(options.bundle) }

    fun start(activity: Activity) {
        activity.startActivityForResult(Intent(activity, UCropActivity::class.java).putExtras(extras), REQUEST_CROP)
    }

    /** The crop screen's looks; the stand-in screen shows only the title. */
    class Options {
        internal val bundle = Bundle()

        fun setStatusBarColor(color: Int) = bundle.putInt("$PREFIX.StatusBarColor", color)
        fun setToolbarColor(color: Int) = bundle.putInt("$PREFIX.ToolbarColor", color)
        fun setActiveWidgetColor(color: Int) = bundle.putInt("$PREFIX.UcropColorWidgetActive", color)
        fun setHideBottomControls(hide: Boolean) = bundle.putBoolean("$PREFIX.HideBottomControls", hide)
        fun setToolbarTitle(title: String?) = bundle.putString(EXTRA_TITLE, title)
    }

    companion object {
        const val REQUEST_CROP = 69
        const val RESULT_ERROR = 96
        private const val PREFIX = "com.yalantis.ucrop"
        const val EXTRA_INPUT_URI = "$PREFIX.InputUri"
        const val EXTRA_OUTPUT_URI = "$PREFIX.OutputUri"
        const val EXTRA_ERROR = "$PREFIX.Error"
        internal const val EXTRA_TITLE = "$PREFIX.UcropToolbarTitleText"
        internal const val EXTRA_ASPECT_RATIO_X = "$PREFIX.AspectRatioX"
        internal const val EXTRA_ASPECT_RATIO_Y = "$PREFIX.AspectRatioY"
        internal const val EXTRA_MAX_SIZE_X = "$PREFIX.MaxSizeX"
        internal const val EXTRA_MAX_SIZE_Y = "$PREFIX.MaxSizeY"

        @JvmStatic
        fun of(source: Uri, destination: Uri) = UCrop(source, destination)
    }
}
