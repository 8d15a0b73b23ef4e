/*
 * Renders views into bitmaps, writes them as PNG to the app cache and hands them to the caller or
 * to a system share sheet. Rendering and writing run on a new thread through RxJava, and results
 * come back on the main thread. Each subscription is added to the caller's CompositeDisposable, so
 * disposing it drops pending callbacks. The share path turns the file into a FileProvider content
 * Uri, and the send intent grants read access to it.
 */
package br.com.qualerio.progress.util

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.view.View
import androidx.core.content.FileProvider
import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import timber.log.Timber

/**
 * Tag for the Timber debug logs written when saving fails.
 */
const val TAG = "ScreenShotTag"

fun getBitmapFromView(view: View): Bitmap {
    // The view must already be laid out, because Bitmap.createBitmap rejects a width or height of
    // 0.
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    canvas.save()
    view.draw(canvas)
    canvas.restore()
    return bitmap
}

fun saveImage(image: Bitmap): Uri? {
    val imagesFolder = File(WorkoutApplication.context.cacheDir, "images")
    var uri: Uri? = null
    try {
        imagesFolder.mkdirs()
        // Every save overwrites this one cache file, so a later screenshot replaces the earlier
        // one.
        val file = File(imagesFolder, "shared_image.png")

        val stream = FileOutputStream(file)
        // PNG is lossless, so the quality value 90 has no effect.
        image.compress(Bitmap.CompressFormat.PNG, 90, stream)
        stream.flush()
        stream.close()
        // The authority string must match a FileProvider declared for this app, or the Uri cannot
        // be built.
        uri = FileProvider.getUriForFile(WorkoutApplication.context, "br.com.qualerio.progress.fileprovider", file)

    } catch (e: IOException) {
        Timber.tag(TAG).d("IOException while trying to write file for sharing: %s", e.message)
    }
    return uri
}

fun saveImageAndGetFile(image: Bitmap): File? {
    val imagesFolder = File(WorkoutApplication.context.cacheDir, "images")
    var file: File? = null
    try {
        imagesFolder.mkdirs()
        file = File(imagesFolder, "shared_image.png")
        val stream = FileOutputStream(file)
        image.compress(Bitmap.CompressFormat.PNG, 90, stream)
        stream.flush()
        stream.close()
    } catch (e: IOException) {
        Timber.tag(TAG).d("IOException while trying to write file for sharing: %s", e.message)
    }
    return file
}

fun shareImageUri(uri: Uri, activity: Activity) {
    val intent = Intent(Intent.ACTION_SEND)
    intent.putExtra(Intent.EXTRA_STREAM, uri)
    // Lets the receiving app read the content Uri, which it could not otherwise open.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    intent.type = "image/png"
    activity.startActivity(intent)
}

fun getViewScreenShot(
    view: View,
    disposable: CompositeDisposable,
    onComplete: (File) -> Unit = {},
    onFailure: () -> Unit = {}
) {
    Observable.fromCallable {
        saveImageAndGetFile(getBitmapFromView(view))
    }.subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe {
            if (it != null) {
                onComplete(it)
            } else {
                onFailure()
            }
        }
        .addTo(disposable)
}

fun getViewScreenShotAndShare(
    activity: Activity,
    view: View,
    disposable: CompositeDisposable,
    onComplete: (() -> Unit)? = null
) {
    Observable.fromCallable {
        saveImage(getBitmapFromView(view))
    }.subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe {
            // onComplete runs before sharing, and it runs even when saving gave no Uri.
            onComplete?.invoke()
            if (it != null) {
                shareImageUri(it, activity)
            }
        }.addTo(disposable)
}

fun getBadgeScreenShotAndShare(
    activity: Activity,
    view: View,
    disposable: CompositeDisposable,
    onComplete: (() -> Unit)? = null
) {
    // Draws a composite share image at v's size: shareLayout as the background, then v, then
    // imageView centered horizontally with its bottom at objectiveView's on-screen top, then
    // textView centered 5 pixels below objectiveView. Example: width 1080, imageView 200 wide and
    // 150 high, objective top at y 600 gives imageView at (440, 450). The on-screen y is used
    // directly as a canvas y.
    val getBitmapFromBadgeView: (View) -> Bitmap = { v ->
        val r = Rect()

        r.set(0, 0, v.width, v.height)

        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)

        val objectiveView = activity.findViewById<View>(R.id.textViewObjectiveShare)
        val shareLayout = activity.findViewById<View>(R.id.layoutShareInvisible)
        val imageView = activity.findViewById<View>(R.id.imageViewNumeeShare)
        val textView = activity.findViewById<View>(R.id.textViewNumeeShare)
        val location = intArrayOf(0, 0)

        objectiveView.getLocationOnScreen(location)

        canvas.save()
        shareLayout.draw(canvas)
        canvas.restore()

        canvas.save()
        v.draw(canvas)
        canvas.restore()

        canvas.save()
        canvas.translate(
            (r.width() / 2 - imageView.width / 2).toFloat(),
            (location[1] - imageView.height).toFloat()
        )
        imageView.draw(canvas)
        canvas.restore()

        canvas.save()
        canvas.translate(
            (r.width() / 2 - textView.width / 2).toFloat(),
            (location[1] + objectiveView.height + 5).toFloat()
        )
        textView.draw(canvas)
        canvas.restore()

        bitmap
    }

    Observable.fromCallable {
        saveImage(getBitmapFromBadgeView(view))
    }.subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe {
            // As in the plain share, onComplete fires before the share intent, whether or not a
            // Uri was produced.
            onComplete?.invoke()
            if (it != null) {
                shareImageUri(it, activity)
            }
        }.addTo(disposable)
}
