/*
 * Connects the app to Google Fit through Play Services sign-in and reads fitness history from it.
 * Connection state is judged by whether the last signed-in account holds the shared fitnessOptions
 * permissions. Depending on that state, callers are sent to the permission prompt or the Play
 * Store, or a DataReadRequest is issued through the history client. Results come back through task
 * listeners: height and weight go to an OnCompleteGoogleFit callback as a JSON string, hourly
 * activity summaries go to QueryAnotherAppsSuccessListener, and last-hour step counts go to
 * ReadAndPostStepsSuccessListener. Syncing from the stored date runs as an RxJava Completable on
 * the io scheduler.
 */
package br.com.qualerio.progress.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast

import androidx.annotation.CheckResult
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.FragmentActivity

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.data.model.requests.GoogleFitExerciseRequest
import br.com.qualerio.progress.data.preferences.SettingsPreferences

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

import timber.log.Timber

class GoogleFitManager {

    companion object {
        /**
         * Minimum Play Services version code, compared against the installed package's long
         * version code in checkGooglePlayServicesMinVersion.
         */
        private val MIN_PLAY_SERVICES_VERSION: Int = 7000000
        /**
         * Request code handed to GoogleSignIn.requestPermissions, so the activity's result
         * callback can match the permission reply.
         */
        const val REQUEST_OAUTH_REQUEST_CODE = 26
        const val TAG = "NM_Google_Fit"

        /**
         * The one permission set used by every connection check and by the permission request; an
         * account counts as connected only when it holds all of these data types.
         */
        private val fitnessOptions: FitnessOptions = FitnessOptions.builder()
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_HEIGHT, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_WEIGHT, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE)
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA)
            .build()

        /* Login google fit */
        private fun requestLogin(activity: FragmentActivity) {
            // Prompts only when the last signed-in account lacks part of fitnessOptions; an
            // already connected user sees no prompt.
            if (!GoogleSignIn.hasPermissions(
                    GoogleSignIn.getLastSignedInAccount(activity),
                    fitnessOptions
                )
            ) {
                GoogleSignIn.requestPermissions(
                    activity, REQUEST_OAUTH_REQUEST_CODE,
                    GoogleSignIn.getLastSignedInAccount(activity),
                    fitnessOptions
                )
            }
        }

        /* logout google fit */
        fun logout(context: FragmentActivity, callback: OnCompleteListener<Void?>) {
            // Fit is disabled only while the permissions are held; sign-out on the application's
            // shared client runs in both cases, and callback fires when it completes.
            if (hasGoogleFitnessConnected(context)) {
                val account = GoogleSignIn.getLastSignedInAccount(context)
                Fitness.getConfigClient(context, account!!).disableFit()
            }
            WorkoutApplication.getGoogleSignInClient().signOut().addOnCompleteListener(callback)

        }

        fun hasGoogleFitnessConnected(context: Context): Boolean {
            return GoogleSignIn.hasPermissions(
                GoogleSignIn.getLastSignedInAccount(context),
                fitnessOptions
            )
        }

        /* get Google fit  status */
        fun getGoogleFitStatus(activity: FragmentActivity): String {
            // Returns the label for the action the user can take, so a connected account gets the
            // disconnect text.
            return if (hasGoogleFitnessConnected(activity)) {
                activity.getString(R.string.disconnect)
            } else {
                activity.getString(R.string.connect)
            }

        }

        /* check fit installed */
        @CheckResult
        fun fitInstalled(context: Context): Boolean {
            return try {
                // Only checks presence: a NameNotFoundException means the Fit app is not
                // installed, and the returned PackageInfo is discarded.
                context.packageManager.getPackageInfo("com.google.android.apps.fitness", PackageManager.GET_ACTIVITIES)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        @CheckResult
        fun playStoreIsAvailable(context: Context): Boolean {
            return try {
                // Same presence check as fitInstalled, here for the Play Store package.
                context.packageManager.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }

        }

        fun connectWithGoogleFitnessData(activity: AppCompatActivity, onError: (() -> Unit)? = null) {
            // Play Services must be both available and at least MIN_PLAY_SERVICES_VERSION; onError
            // is invoked only here, not on the Play Store or toast branches below.
            if (!isGooglePlayServicesAvailable(activity) || !checkGooglePlayServicesMinVersion(activity)) {
                onError?.invoke()
                return
            }

            when {
                // Branch order matters: an installed Fit app leads to the permission prompt
                // (skipped when already connected); without it the Fit listing opens in the Play
                // Store; with neither, a toast is shown.
                fitInstalled(activity) -> {
                    if (!hasGoogleFitnessConnected(activity)) requestLogin(activity)
                }
                playStoreIsAvailable(activity) -> {
                    val url = "market://details?id=com.google.android.apps.fitness"
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(url)
                    activity.startActivity(i)
                }
                else -> Toast.makeText(activity, R.string.play_store_isnt_instaled, Toast.LENGTH_LONG)
                    .show()
            }
        }

        private fun checkGooglePlayServicesMinVersion(context: Context): Boolean {
            var versionCode = 0L
            try {
                // A missing package or any other failure leaves versionCode at 0, which fails the
                // check; a version code of 6999999 also returns false.
                versionCode = PackageInfoCompat.getLongVersionCode(
                    context.packageManager.getPackageInfo(
                        "com.google.android.gms",
                        0
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return versionCode >= MIN_PLAY_SERVICES_VERSION
        }

        private fun isGooglePlayServicesAvailable(activity: Activity): Boolean {
            val apiAvailability = GoogleApiAvailability.getInstance()
            val statusCode = apiAvailability.isGooglePlayServicesAvailable(activity)
            // On failure a resolution dialog is shown only if the user can fix the error, and
            // false is returned either way.
            if (statusCode != ConnectionResult.SUCCESS) {
                if (apiAvailability.isUserResolvableError(statusCode)) {
                    val dialog = apiAvailability.getErrorDialog(
                        activity,
                        statusCode,
                        2404
                    )
                    dialog?.show()
                }
                return false
            }
            return true
        }


        private fun queryFitnessData(): DataReadRequest {
            val calendar = Calendar.getInstance()
            val endTime = calendar.timeInMillis
            // The window is the last hour: a call at 10:30 reads from 09:30 to 10:30.
            calendar.add(Calendar.HOUR, -1)
            val startTime = calendar.timeInMillis
            Timber.tag(TAG).i("Range Start: %s", Date(startTime))
            Timber.tag(TAG).i("Range End: %s", Date(endTime))
            // Reads the derived estimated_steps stream published by the Play Services package,
            // aggregated into step count deltas.
            val estimatedStepSource = DataSource.Builder()
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_DERIVED)
                .setStreamName("estimated_steps")
                .setAppPackageName("com.google.android.gms")
                .build()
            // Buckets by activity segment with a 1 ms minimum length, and the limit is 1.
            return DataReadRequest.Builder()
                .aggregate(estimatedStepSource, DataType.AGGREGATE_STEP_COUNT_DELTA)
                .bucketByActivitySegment(1, TimeUnit.MILLISECONDS)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .setLimit(1)
                .build()
        }

        /**
         * Reads the whole history from epoch millisecond 1 up to now with limit 1;
         * getGFitHeightWeight takes weight from dataSets[0] and height from dataSets[1], the order
         * they are requested here.
         */
        private fun queryHeightWeightData(): DataReadRequest = DataReadRequest.Builder()
            .read(DataType.TYPE_WEIGHT)
            .read(DataType.TYPE_HEIGHT)
            .setTimeRange(1, System.currentTimeMillis(), TimeUnit.MILLISECONDS)
            .setLimit(1)
            .build()

        /**
         * Returns without work when not connected or offline; otherwise syncs from the date stored
         * in SettingsPreferences.gFitDate.
         */
        fun verifyGFitLastUpdate(context: Context) {
            if (!GoogleFitManager.hasGoogleFitnessConnected(context) ||
                !NMUtil.isOnline()
            ) {
                return
            }
            queryAndSendGoogleFitData(context, SettingsPreferences.gFitDate)
        }

        private fun queryAndSendGoogleFitData(context: Context, startTime: Long) {
            if (hasGoogleFitnessConnected(context)) {
                // shared between the subscriber, which fills it, and the completion action
                val googleFitExercise = AtomicReference<GoogleFitExerciseRequest?>()
                // Both subscription and observation run on the io scheduler, so the caller's
                // thread is not blocked.
                val disposable = Completable.create(
                    GoogleFitSendSubscribe(context, startTime, googleFitExercise)
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(GoogleFitSendAction(googleFitExercise))
                disposable.addTo(CompositeDisposable())
            }
        }

        internal fun queryAnotherAppsData(
            context: Context,
            startTime: Long,
            onSuccess: (GoogleFitExerciseRequest) -> Unit,
            onError: ((Exception) -> Unit)? = null
        ) {
            // Handed empty to the success listener together with onSuccess.
            val responseList = mutableListOf<GoogleFitExerciseRequest>()
            try {
                // Hourly buckets from startTime to now, each summarising activity segments.
                val readRequest = DataReadRequest.Builder()
                    .setTimeRange(startTime, System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                    .bucketByTime(1, TimeUnit.HOURS)
                    .aggregate(DataType.TYPE_ACTIVITY_SEGMENT, DataType.AGGREGATE_ACTIVITY_SUMMARY)
                    .build()
                // A missing account throws on the force-unwrap and is routed to onError by the
                // catch below, as is any builder failure; read failures arrive through the failure
                // listener instead.
                GoogleSignIn.getLastSignedInAccount(context)!!.let { account ->
                    Fitness.getHistoryClient(context, account)
                        .readData(readRequest)
                        .addOnSuccessListener(
                            QueryAnotherAppsSuccessListener(
                                responseList,
                                onSuccess
                            )
                        )
                        .addOnFailureListener(QueryAnotherAppsFailureListener(onError))
                }
            } catch (e: Exception) {
                onError?.invoke(e)
            }

        }

        fun getGFitHeightWeight(context: Context, onCompleteGoogleFit: OnCompleteGoogleFit) {
            // Both values start null, so the JSON first holds the string "null"; each reply
            // replaces "\"null\"" with null, turning {"weight":"null","height":"null"} into
            // {"weight":null,"height":null}.
            var weightFloat: Float? = null
            var heightFloat: Float? = null
            val jsonData = JSONObject()
            jsonData.put("weight", weightFloat.toString())
            jsonData.put("height", heightFloat.toString())

            // Without permissions the callback gets both values as null at once.
            if (!hasGoogleFitnessConnected(context)) {
                onCompleteGoogleFit.onGetDataComplete(jsonData.toString().replace("\"null\"", "null"))
                return
            }

            GoogleSignIn.getLastSignedInAccount(context)!!.let { account ->
                Fitness.getHistoryClient(context, account)
                    .readData(queryHeightWeightData())
                    .addOnSuccessListener(object : OnSuccessListener<DataReadResponse> {
                        override fun onSuccess(response: DataReadResponse) {
                            try {
                                // A missing data set or point, or an unreadable field, is
                                // swallowed by the catches and leaves weight null; the finally
                                // block overwrites the default only when a value was found.
                                val weightDS = response.dataSets[0]
                                weightFloat = weightDS.dataPoints[0].getValue(Field.FIELD_WEIGHT).asFloat()
                            } catch (e: IllegalAccessException) {
                            } catch (e: IndexOutOfBoundsException) {
                            } catch (e: IllegalArgumentException) {
                            } catch (e: IllegalStateException) {
                            } finally {
                                weightFloat?.let {
                                    jsonData.put("weight", weightFloat)
                                }
                            }
                            try {
                                val heightDS = response.dataSets[1]
                                // The stored height is multiplied by 100, so 1.75 is sent as
                                // 175.0.
                                heightFloat = heightDS.dataPoints[0].getValue(Field.FIELD_HEIGHT)
                                    .asFloat() * 100
                            } catch (e: IllegalAccessException) {
                            } catch (e: IndexOutOfBoundsException) {
                            } catch (e: IllegalArgumentException) {
                            } catch (e: IllegalStateException) {
                            } finally {
                                heightFloat?.let {
                                    jsonData.put("height", heightFloat)
                                }
                            }
                            // On success the callback always gets a reply, even when both reads
                            // found nothing.
                            onCompleteGoogleFit.onGetDataComplete(
                                jsonData.toString().replace("\"null\"", "null")
                            )

                        }
                    })
                    .addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(e: Exception) {
                            Timber.tag(TAG).e("There was a problem reading the data. %s", e.toString())
                            // A failed read still answers the callback with the null defaults, so
                            // each call yields exactly one reply.
                            onCompleteGoogleFit.onGetDataComplete(jsonData.toString().replace("\"null\"", "null"))
                        }
                    })

            }

        }

        /**
         * Receives a JSON string with "weight" and "height" keys whose values are numbers or JSON
         * null.
         */
        interface OnCompleteGoogleFit {
            fun onGetDataComplete(values: String)
        }

        fun readAndPostSteps() {
            // Uses the application context, so callers pass nothing; returns silently when not
            // connected.
            val context = WorkoutApplication.context
            if (!hasGoogleFitnessConnected(context)) return
            // Success and failure go to shared listener objects rather than per-call ones.
            GoogleSignIn.getLastSignedInAccount(context)!!.let { account ->
                Fitness.getHistoryClient(context, account)
                    .readData(queryFitnessData())
                    .addOnSuccessListener(ReadAndPostStepsSuccessListener)
                    .addOnFailureListener(ReadAndPostStepsFailureListener)

            }
        }

    }
}
