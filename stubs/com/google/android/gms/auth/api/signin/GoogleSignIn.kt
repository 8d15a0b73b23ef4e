// Stand-in for Google sign-in (play-services-auth): this host has no Google account service. The phone's
// one signed-in account lives in memory: asking for permissions signs it in with the asked scopes and hands
// the result back as the consent screen would; signing out forgets it.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.Scope
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.WeakHashMap

object GoogleSignIn {
    // per application, so each start of the app on this host sees its own phone
    private val accounts = WeakHashMap<Context, GoogleSignInAccount>()

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(context.applicationContext)

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = accounts[context.applicationContext]

    @JvmStatic
    fun hasPermissions(account: GoogleSignInAccount?, options: FitnessOptions) =
        account != null && account.grantedScopes.containsAll(options.impliedScopes)

    /** Signs in (or keeps) the account with the asked scopes; the activity gets RESULT_OK under [requestCode]. */
    @JvmStatic
    fun requestPermissions(activity: Activity, requestCode: Int, account: GoogleSignInAccount?, options: FitnessOptions) {
        val signedIn = account ?: GoogleSignInAccount()
        signedIn.grantedScopes.addAll(options.impliedScopes)
        accounts[activity.applicationContext] = signedIn
        // as after the consent screen: the result arrives once the current event is handled
        Handler(Looper.getMainLooper()).post {
            Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
                .apply { isAccessible = true }.invoke(activity, requestCode, Activity.RESULT_OK, Intent())
        }
    }

    internal fun signOut(context: Context) = accounts.remove(context)
}

class GoogleSignInAccount internal constructor() {
    val grantedScopes = mutableSetOf<Scope>()
}

class GoogleSignInOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInClient internal constructor(private val context: Context) {
    fun signOut(): Task<Void> {
        GoogleSignIn.signOut(context)
        return Tasks.forResult(null)
    }
}
