/*
 * Wraps the "tecnonutriprefs" SharedPreferences file in a lazily created singleton that holds one
 * reader and one shared Editor. Each setter puts its value on that Editor and commits at once, so
 * every write is saved synchronously before the setter returns.
 */
package br.com.qualerio.progress.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesManager {

    /**
     * Created on the first getPreferences call. Later calls return this instance and ignore the
     * context they pass.
     */
    private static SharedPreferencesManager sharedPreferencesManager;

    private SharedPreferences pref;

    private SharedPreferences.Editor editor;

    int PRIVATE_MODE = Context.MODE_PRIVATE;

    private static final String PREFER_NAME = "tecnonutriprefs";

    private SharedPreferencesManager(Context appContext) {

        pref = appContext.getSharedPreferences(PREFER_NAME, PRIVATE_MODE);

        editor = pref.edit();

        editor.apply();
    }

    /**
     * Only the context from the first call is used to open the preferences file.
     */
    public static SharedPreferencesManager getPreferences(Context appContext) {

        if (sharedPreferencesManager == null) {

            sharedPreferencesManager = new SharedPreferencesManager(appContext);
        }

        return sharedPreferencesManager;
    }

    public final static  String TURN_ON_GPS = "turn_on_gps";

      public boolean getTurnGPS() {

        // Defaults to true when the value has never been set.
        return pref.getBoolean(TURN_ON_GPS, true);

    }

    public void setTurnGPS(boolean turn) {

        editor.putBoolean(TURN_ON_GPS, turn);

        editor.commit();
    }

    public final static  String SAVE_PROFILE_TO_JSON_ARRAY = "save_profile_to_json_array";

    public final static  String DIET_RECOMMENDATION = "diet_recommendation";

    public void saveDietRecommendation(String dietRecommendation) {

        editor.putString(DIET_RECOMMENDATION, dietRecommendation);

        editor.commit();
    }

    public String getDietRecommendation() {

        // Returns null until a recommendation has been saved.
        return pref.getString(DIET_RECOMMENDATION, null);

    }

    public void clearProfilePref() {

        editor.remove(SAVE_PROFILE_TO_JSON_ARRAY);

        editor.commit();
    }
}
