// Stand-in for the Google Fit API (no Play services here): the phone's Fit history lives in memory, and reads
// answer from it, computed from the request, for an account that holds the Fit permissions for what they read.
package com.google.android.gms.fitness

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.WeakHashMap

object Fitness {
    private val histories = WeakHashMap<Context, MutableList<DataPoint>>()

    /** What the phone's Fit holds (what the user and other apps recorded), per application. */
    @JvmStatic
    fun history(context: Context): MutableList<DataPoint> = histories.getOrPut(context.applicationContext) { mutableListOf() }

    fun getConfigClient(context: Context, account: GoogleSignInAccount) = ConfigClient(account)

    fun getHistoryClient(context: Context, account: GoogleSignInAccount) = HistoryClient(history(context), account)

    internal fun <T> notPermitted(): Task<T> =
        Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED, "The account holds no Google Fit permission for this")))
}

private val GoogleSignInAccount.fitScopes get() = grantedScopes.filter { it.scopeUri.contains("/auth/fitness.") }

class ConfigClient internal constructor(private val account: GoogleSignInAccount) {
    /** Takes back the Fit permissions the app held. */
    fun disableFit(): Task<Void> {
        val scopes = account.fitScopes
        if (scopes.isEmpty()) return Fitness.notPermitted()
        account.grantedScopes.removeAll(scopes)
        return Tasks.forResult(null)
    }
}

class HistoryClient internal constructor(private val history: List<DataPoint>, private val account: GoogleSignInAccount) {
    /**
     * One data set per read type, newest points first, up to the limit; for each aggregate, a bucket per point
     * of its input type. Only points within the request's time range count.
     */
    fun readData(request: DataReadRequest): Task<DataReadResponse> {
        val inputs = request.aggregates.map { (input, _) -> if (input is DataSource) input.dataType!! else input as DataType }
        val scopes = account.fitScopes
        if ((request.reads + inputs).any { t -> scopes.none { it.scopeUri.startsWith(t.scope) } }) return Fitness.notPermitted()
        fun points(type: DataType) = history
            .filter { it.dataType == type && it.startMillis >= request.startMillis && it.endMillis <= request.endMillis }
            .sortedByDescending { it.endMillis }
            .let { if (request.limit > 0) it.take(request.limit) else it }
        return Tasks.forResult(DataReadResponse(
            request.reads.map { DataSet(points(it)) },
            inputs.flatMap { points(it) }.map { Bucket(listOf(DataSet(listOf(it)))) }
        ))
    }
}
