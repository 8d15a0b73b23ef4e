package br.com.qualerio.progress

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * This host's Google Play services (robolectric.properties sets it for every run). Robolectric can't hold a
 * Play services package signed by Google, so the availability check answers from the package manager alone:
 * SUCCESS on a phone with Play services installed, SERVICE_MISSING without them.
 */
@Implements(GoogleApiAvailability::class)
class PlayServicesHost {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = try {
        context.packageManager.getPackageInfo("com.google.android.gms", 0)
        ConnectionResult.SUCCESS
    } catch (e: PackageManager.NameNotFoundException) {
        ConnectionResult.SERVICE_MISSING
    }
}
