/*
 * Sends Google Analytics events and screen views for the app. Each send builds a new Tracker from
 * an XML config, names it with the app_name string and turns off advertising ID collection. Events
 * go through the TN config only, while screen views go to both the MV and the TN config. Every
 * call reads the context from WorkoutApplication.getContext().
 */
package br.com.qualerio.progress.data.model.consts;

import br.com.qualerio.progress.R;
import br.com.qualerio.progress.WorkoutApplication;
import br.com.qualerio.progress.util.NMUtil;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsEvents {

    /**
     * Shared GoogleAnalytics instance for the application context that every tracker below is
     * created from.
     */
    static GoogleAnalytics getAnalytics() {
        return GoogleAnalytics.getInstance(WorkoutApplication.getContext());
    }


    /**
     * Public and synchronized, so outside callers build trackers from analytics_tn_new one at a
     * time.
     */
    public synchronized static Tracker getNewTrackerTN() {
        Tracker m_tracker = getAnalytics().newTracker(R.xml.analytics_tn_new);
        m_tracker.setAppName(WorkoutApplication.getContext().getString(R.string.app_name));
        m_tracker.enableAdvertisingIdCollection(false);
        return m_tracker;
    }

    /**
     * Called on each event and screen view, so every hit uses a new tracker rather than a shared
     * one.
     */
    static Tracker getTrackerTN() {
        Tracker m_tracker = getAnalytics().newTracker(R.xml.analytics_tn);
        m_tracker.setAppName(WorkoutApplication.getContext().getString(R.string.app_name));
        m_tracker.enableAdvertisingIdCollection(false);
        return m_tracker;
    }

    static Tracker getTrackerMV() {
        Tracker m_tracker = getAnalytics().newTracker(R.xml.analytics_mv);
        m_tracker.setAppName(WorkoutApplication.getContext().getString(R.string.app_name));
        m_tracker.enableAdvertisingIdCollection(false);
        return m_tracker;
    }


    public static void sendEvent(String p_category, String p_action) {
        getTrackerTN().send(new HitBuilders.EventBuilder().setCategory(p_category).setAction(p_action).build());
    }

    public static void sendEvent(String p_category, String p_action, String p_label) {
        getTrackerTN().send(new HitBuilders.EventBuilder().setCategory(p_category).setAction(p_action).setLabel(p_label).build());
    }

    /**
     * setValue takes a primitive long, so a null p_value throws NullPointerException when it is
     * unboxed.
     */
    public static void sendEvent(String p_category, String p_action, String p_label, Long p_value) {
        getTrackerTN().send(new HitBuilders.EventBuilder().setCategory(p_category).setAction(p_action).setLabel(p_label).setValue(p_value).build());
    }

    /**
     * Turns the string resource id into text, then takes the String overload.
     */
    public static void sendScreenView(int resource) {
        sendScreenView(WorkoutApplication.getContext().getString(resource));
    }

    public static void sendScreenView(String screenName) {
        Tracker m_analyticsTracker = getTrackerMV();
        // The MV copy gets the /mobile/TN/ prefix, so Home becomes /mobile/TN/Home; the TN copy
        // below keeps the bare name.
        m_analyticsTracker.setScreenName("/mobile/TN/" + screenName);
        m_analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());

        m_analyticsTracker = getTrackerTN();
        m_analyticsTracker.setScreenName(screenName);
        m_analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // dispatchLocalHits is called only when NMUtil reports no connection.
        if (!NMUtil.isOnline())
            getAnalytics().dispatchLocalHits();
    }
}
