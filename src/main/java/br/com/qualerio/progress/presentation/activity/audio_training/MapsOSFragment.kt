/*
 * Shows a recorded route on an osmdroid map that the user cannot touch. newInstance packs the
 * coordinates and a callback into the fragment arguments, onViewCreated reads them into points and
 * sets up the map, and onFirstLayout draws once the map has a size. Drawing recolors the tiles
 * with a chain of color matrices, adds the path, a circle per point and start and finish markers,
 * and fits the camera to the points. It then caches tiles for that area at the current zoom while
 * a dialog blocks the screen, and calls the callback without waiting for the download.
 */
package br.com.qualerio.progress.presentation.activity.audio_training

import android.content.Context
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.data.model.Coordinate
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import br.com.qualerio.progress.util.extensions.convertDpToPixel
import com.afollestad.materialdialogs.MaterialDialog
import java.io.Serializable
import kotlinx.android.synthetic.main.fragment_map_os.*
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.cachemanager.CacheManager
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

class MapsOSFragment : Fragment(), MapView.OnFirstLayoutListener {
    /**
     * Route vertices in recorded order; readBundle fills them and onFirstLayout reads them for the
     * line, the markers and the bounding box.
     */
    private val points = mutableListOf<GeoPoint>()

    /**
     * readBundle replaces this from the arguments; the default does nothing.
     */
    private var onMapReady: () -> Unit = {}

    private fun readBundle(bundle: Bundle?) {
        // With null arguments nothing is read and points stays empty, and onFirstLayout then fails
        // at points.first(), which throws on an empty list.
        bundle?.let { _bundle ->
            val audioLocations =
                _bundle.getSerializable("audioLocationsExtras") as MutableList<Coordinate>
            onMapReady = _bundle.getSerializable(ON_MAP_READY_UNIT) as () -> Unit

            // Only latitude and longitude are carried over into osmdroid GeoPoints.
            for (location in audioLocations) {
                points.add(GeoPoint(location.latitude, location.longitude))
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflated without a parent; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.fragment_map_os, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Arguments must be read here, before onFirstLayout draws from points.
        readBundle(arguments)

        val preferences =
            WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)

        // Loads osmdroid settings from the app's appInfo preferences.
        Configuration.getInstance().load(activity, preferences)

        mapViewOS.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE)
        mapViewOS.addOnFirstLayoutListener(this)
        // Returning true consumes every touch, so the user cannot pan or zoom the map.
        mapViewOS.setOnTouchListener { _, _ -> true }

    }

    /**
     * Runs once the map has been laid out, because zoomToBoundingBox needs the view's size to fit
     * the route.
     */
    override fun onFirstLayout(v: View?, left: Int, top: Int, right: Int, bottom: Int) {

        //DrawMap
        val matrixInverse = ColorMatrix(
            floatArrayOf(
                -1.0f, 0.0f, 0.0f, 0.0f, 255.0f,
                0.0f, -1.0f, 0.0f, 0.0f, 255.0f,
                0.0f, 0.0f, -1.0f, 0.0f, 255.0f,
                0.0f, 0.0f, 0.0f, 1.0f, 0.0f
            )
        )

        val overlayManager = mapViewOS.overlayManager

        val colorTo = ContextCompat.getColor(activity!!, R.color.map_color_old)

        // Each weight is how dark that channel of the target color is: a channel of 255 gives 0
        // and a channel of 0 gives 1.
        val colorToRedMatrixComponent = ((255 - Color.red(colorTo)) / 255f)
        val colorToGreenMatrixComponent = ((255 - Color.green(colorTo)) / 255f)
        val colorToBlueMatrixComponent = ((255 - Color.blue(colorTo)) / 255f)

        // Every output channel gets the same weighted sum of the inverted input, which makes a
        // gray level; the last row sets alpha to a constant 255, so the tiles come out opaque.
        val matrixGrayScale = ColorMatrix(
            floatArrayOf(
                colorToRedMatrixComponent,
                colorToGreenMatrixComponent,
                colorToBlueMatrixComponent,
                0f,
                0f,
                colorToRedMatrixComponent,
                colorToGreenMatrixComponent,
                colorToBlueMatrixComponent,
                0f,
                0f,
                colorToRedMatrixComponent,
                colorToGreenMatrixComponent,
                colorToBlueMatrixComponent,
                0f,
                0f,
                0f,
                0f,
                0f,
                0f,
                255f
            )
        )
        // preConcat makes the inversion run first, so each pixel goes through inverse, then gray,
        // then proportion, then adjust.
        matrixGrayScale.preConcat(matrixInverse)


        val colorToRed = Color.red(colorTo)
        val colorToGreen = Color.green(colorTo)
        val colorToBlue = Color.blue(colorTo)

        val matrixProportion = ColorMatrix(
            floatArrayOf(
                colorToRed / 255f, 0f, 0f, 0f, 0f,
                0f, colorToGreen / 255f, 0f, 0f, 0f,
                0f, 0f, colorToBlue / 255f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f
            )
        )
        // Scales the gray level per channel by the target color, tinting it toward that hue.
        matrixProportion.preConcat(matrixGrayScale)

        // Scale and offset that compensate for how far the target color is from its inverse
        val standard = 1 - (colorToRed / 255f * colorToRedMatrixComponent + colorToGreen / 255f * colorToGreenMatrixComponent + colorToBlue / 255f * colorToBlueMatrixComponent)

        val base = 1

        // For a white target every weight is 0, so standard is 1 and correctionConstant is 0.5,
        // and each channel becomes a flat offset of about 127.5.
        val correctionConstant = base - 0.5f * standard

        val matrixAdjust = ColorMatrix(
            floatArrayOf(
                standard, 0f, 0f, 0f, correctionConstant * colorToRed,
                0f, standard, 0f, 0f, correctionConstant * colorToGreen,
                0f, 0f, standard, 0f, correctionConstant * colorToBlue,
                0f, 0f, 0f, 1f, 0f
            )
        )
        matrixAdjust.preConcat(matrixProportion)

        val colorFilter = ColorMatrixColorFilter(matrixAdjust)
        // Only the tile layer gets the filter; the line and markers added below keep their own
        // colors.
        overlayManager.tilesOverlay.setColorFilter(colorFilter)

        //Set path
        val polyline = Polyline()

        // POLYLINE
        polyline.color = ContextCompat.getColor(activity!!, R.color.my_secondary)
        polyline.width = convertDpToPixel(3, context).toFloat()
        // The line joins points in list order.
        polyline.setPoints(points)

        overlayManager.add(polyline)

        // CIRCLES
        for (point in points) {
            // One circle per point, centered on it by the 0.5 anchor.
            val pointOverlay = Marker(mapViewOS)
            pointOverlay.position = point
            pointOverlay.setAnchor(.5f, .5f)
            // With no activity the marker keeps the icon it was created with.
            activity?.let { _activity ->
                pointOverlay.icon =
                    ContextCompat.getDrawable(_activity, R.drawable.shape_map_circle)
            }
            mapViewOS.overlays.add(pointOverlay)
        }

        // Marker start

        val startMarker = Marker(mapViewOS)
        // Start and finish are added after the circles so they draw above them; a single point
        // gets both markers on the same spot.
        startMarker.position = points.first()
        startMarker.setAnchor(.5f, .5f)
        activity?.let { _activity ->
            startMarker.icon =
                ContextCompat.getDrawable(_activity, R.drawable.ic_marker_start)
        }
        mapViewOS.overlays.add(startMarker)

        // Marker finish

        val finishMarker = Marker(mapViewOS)
        finishMarker.position = points.last()
        finishMarker.setAnchor(.5f, .5f)
        activity?.let { _activity ->
            finishMarker.icon =
                ContextCompat.getDrawable(_activity, R.drawable.ic_marker_finish)
        }
        mapViewOS.overlays.add(finishMarker)

        // One box spanning every point frames the camera and also sets the area to cache.
        val boundingBox = BoundingBox.fromGeoPoints(points)

        // Fits the box without animation, leaving a border of 80 dp converted to pixels.
        mapViewOS.zoomToBoundingBox(boundingBox, false, convertDpToPixel(80, context))
        mapViewOS.invalidate()

        var downloadDialog: MaterialDialog? = null

        val cacheManager = CacheManager(mapViewOS)
        // Both min and max zoom get this value, so only the level the map settled on is cached,
        // capped at 19.
        val zoom = if (mapViewOS.zoomLevelDouble.toInt() > 19) 19 else mapViewOS.zoomLevelDouble.toInt()
        cacheManager.downloadAreaAsyncNoUI(activity,
            boundingBox,
            zoom,
            zoom,
            object : CacheManager.CacheManagerCallback {
                override fun downloadStarted() {
                    // Users cannot dismiss the dialog; it stays until the download completes or
                    // fails. If the safe-call chain yields null, no dialog appears and the later
                    // dismiss calls do nothing.
                    downloadDialog = activity.SafeMaterialDialog()
                        ?.title(R.string.downloading)
                        ?.message(R.string.downloading_map)
                        ?.cancelable(false)

                    downloadDialog?.show()
                }

                // Tile counts and progress are ignored, so the dialog shows only its fixed
                // messages.
                override fun setPossibleTilesInArea(total: Int) {

                }

                override fun updateProgress(
                    progress: Int,
                    currentZoomLevel: Int,
                    zoomMin: Int,
                    zoomMax: Int
                ) {

                }

                override fun onTaskComplete() {
                    downloadDialog?.dismiss()
                }

                override fun onTaskFailed(errors: Int) {
                    downloadDialog?.dismiss()
                    // Closes the dialog first, then passes the error to handleRequestError for the
                    // host activity.
                    activity?.handleRequestError(activity = activity)
                }
            })

        // Runs right after the download starts, not when it completes.
        onMapReady()
    }

    override fun onResume() {
        // Forwards the lifecycle so the map view resumes and pauses its work along with the
        // fragment.
        mapViewOS.onResume()
        super.onResume()
    }

    override fun onPause() {
        mapViewOS.onPause()
        super.onPause()
    }

    companion object {

        private const val ON_MAP_READY_UNIT = "onMapReadyUnit"

        /**
         * Both values go into arguments under the keys readBundle reads back.
         */
        fun newInstance(locations: MutableList<Coordinate>, onMapReady: () -> Unit = {}): Fragment {
            val bundle = Bundle()
            // The cast throws ClassCastException if the list is not Serializable.
            bundle.putSerializable("audioLocationsExtras", locations as Serializable)
            bundle.putSerializable(ON_MAP_READY_UNIT, onMapReady as Serializable)

            return MapsOSFragment().apply {
                arguments = bundle
            }
        }
    }
}
