// Stand-in for ProcessPhoenix: restarts the app's launcher activity in a new task instead of ending the process.
package com.jakewharton.processphoenix

import android.content.Context
import android.content.Intent

object ProcessPhoenix {

    @JvmStatic
    fun triggerRebirth(context: Context) {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
