// Stand-in for the Google Fit API (no Play services or Fit account here): every call fails as Fit not connected.
package com.google.android.gms.fitness

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Fitness {
    fun getConfigClient(context: Context, account: GoogleSignInAccount) = ConfigClient()

    fun getHistoryClient(context: Context, account: GoogleSignInAccount) = HistoryClient()

    internal fun <T> notConnected(): Task<T> =
        Tasks.forException(ApiException(Status(CommonStatusCodes.API_NOT_CONNECTED, "Google Fit is not available")))
}

class ConfigClient internal constructor() {
    fun disableFit(): Task<Void> = Fitness.notConnected()
}

class HistoryClient internal constructor() {
    fun readData(request: DataReadRequest): Task<DataReadResponse> = Fitness.notConnected()
}
