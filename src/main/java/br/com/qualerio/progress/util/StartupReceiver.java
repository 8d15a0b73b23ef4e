/*
 * A broadcast receiver whose onReceive has an empty body, so any broadcast delivered to it has no
 * effect.
 */
package br.com.qualerio.progress.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupReceiver extends BroadcastReceiver {

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
