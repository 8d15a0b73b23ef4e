package br.com.qualerio.progress;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import androidx.core.os.ConfigurationCompat;

import br.com.qualerio.progress.di.component.ApplicationComponent;
import br.com.qualerio.progress.di.component.DaggerApplicationComponent;
import br.com.qualerio.progress.di.module.ApplicationModule;
import br.com.qualerio.progress.util.helpers.LocaleChangeHelper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.FirebaseApp;

import timber.log.Timber;

/**
 * Holds what the whole app shares: the application context, the Dagger component and the
 * activity in front.
 */
public class WorkoutApplication extends Application {

    public static Context context;

    public static ApplicationComponent component;

    /**
     * The activity resumed last, kept until it is destroyed; null while no screen is alive.
     */
    public static Activity activity;

    /**
     * The app language ("pt" or "en"), read again each time a screen is created.
     */
    public static String language;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Logs are printed only by debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Timber.plant(new Timber.DebugTree());
        }
        FirebaseApp.initializeApp(this);
        component = DaggerApplicationComponent.builder().applicationModule(new ApplicationModule(this)).build();
        component.inject(this);
        language = getLanguage();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity created, Bundle savedInstanceState) {
                language = getLanguage();
            }

            @Override
            public void onActivityResumed(Activity resumed) {
                activity = resumed;
            }

            @Override
            public void onActivityDestroyed(Activity destroyed) {
                if (activity == destroyed) activity = null;
            }

            @Override
            public void onActivityStarted(Activity started) {
            }

            @Override
            public void onActivityPaused(Activity paused) {
            }

            @Override
            public void onActivityStopped(Activity stopped) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity saved, Bundle outState) {
            }
        });
    }

    public static Context getContext() {
        return context;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static String getLanguage() {
        return LocaleChangeHelper.INSTANCE.getLanguage(context);
    }

    /**
     * The device's country, which the app's own language setting leaves unchanged.
     */
    public static String getCountry() {
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0).getCountry();
    }

    public static GoogleSignInClient getGoogleSignInClient() {
        return GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN);
    }
}
