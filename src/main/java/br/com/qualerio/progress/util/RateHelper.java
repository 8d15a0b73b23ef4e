/*
 * Decides when to ask the user to rate the app, using five activity counters kept in the private
 * "rate" SharedPreferences file: posts, likes, followers, distinct meal days and distinct exercise
 * days. Each public increment method saves the new count with commit, then runs the matching
 * trigger. The trigger shows a rating dialog once the count reaches a threshold read from integer
 * resources. Yes or the already-rated button sets that counter's answer flag, which stops its
 * dialog for good. Not now leaves the flag unset, so the dialog comes back on each later
 * increment. Each counter prompts on its own.
 */
package br.com.qualerio.progress.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import br.com.qualerio.progress.R;
import br.com.qualerio.progress.WorkoutApplication;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class RateHelper {

    /**
     * Name of the preferences file that holds every counter, both day sets and all answer flags.
     */
    private static final String PREFS_RATE = "rate";

    /**
     * Tries the store app's market URI first. If no activity handles it, it falls back to the web
     * store page, which a browser can open. If that also resolves to nothing, the second
     * startActivity throws.
     */
    private static void rateApp(Activity activity) {

        try {
            Intent rateIntent = rateIntentForUrl("market://details");
            activity.startActivity(rateIntent);
        }

        catch (ActivityNotFoundException e) {

            Intent rateIntent = rateIntentForUrl(
                    "http://play.google.com/store/apps/details");

            activity.startActivity(rateIntent);
        }
    }

    /**
     * Builds a VIEW intent for url followed by ?id= and this app's package name. NO_HISTORY with
     * MULTIPLE_TASK, plus NEW_DOCUMENT (or CLEAR_WHEN_TASK_RESET before Lollipop), opens the store
     * in its own task, kept out of this app's back stack.
     */
    private static Intent rateIntentForUrl(String url) {

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s",
                url, WorkoutApplication.getContext().getPackageName())));

        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)

            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;

        else //noinspection deprecation
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;

        intent.addFlags(flags);
        return intent;
    }

    /**
     * Fetched from the application context on every call, so all activities read and write the
     * same counters.
     */
    private static SharedPreferences getRatePrefs() {

        SharedPreferences pref = WorkoutApplication.getContext().getSharedPreferences(

                PREFS_RATE, Context.MODE_PRIVATE);

        return pref;
    }

    private static int getPostsNumber() {

        return getRatePrefs().getInt("posts", 0);
    }

    /**
     * Reads the count, adds one and writes it with commit, which returns only after the write.
     * This way the trigger that follows reads the new value.
     */
    public static void incrementPostsNumber(Activity activity) {

        getRatePrefs().edit().putInt("posts", getPostsNumber() + 1).commit();

        triggerPosts(activity);
    }

    private static boolean getPostsAnswer() {

        return getRatePrefs().getBoolean("posts_answer", false);
    }

    private static void setPostsAnswer() {

        getRatePrefs().edit().putBoolean("posts_answer", true).commit();
    }

    private static int getLikesNumber() {

        return getRatePrefs().getInt("likes", 0);
    }

    public static void incrementLikesNumber(Activity activity) {

        getRatePrefs().edit().putInt("likes", getLikesNumber() + 1).commit();

        triggerLikes(activity);
    }

    private static boolean getLikesAnswer() {

        return getRatePrefs().getBoolean("likes_answer", false);
    }

    private static void setLikesAnswer() {

        getRatePrefs().edit().putBoolean("likes_answer", true).commit();

    }

    private static int getFollowersNumber() {

        return getRatePrefs().getInt("followers", 0);
    }

    public static void incrementFollowersNumber(Activity activity) {

        getRatePrefs().edit().putInt("followers", getFollowersNumber() + 1).commit();

        triggerFollowers(activity);
    }

    private static boolean getFollowersAnswer() {

        return getRatePrefs().getBoolean("followers_answer", false);
    }

    private static void setFollowersAnswer() {

        getRatePrefs().edit().putBoolean("followers_answer", true).commit();

    }

    /**
     * Counts distinct days, not meals: the value is the size of the set of formatted date strings.
     */
    private static int getDaysMealNumber() {

        return getRatePrefs().getStringSet("date_days_meal", new HashSet<String>()).size();
    }

    /**
     * Adds the date formatted by NMUtil.dateFormatLocaleUser to a set. A second call on the same
     * day adds an equal string, so the count does not change: three meals on one day and one the
     * next give 2.
     */
    public static void incrementDaysMealNumber(Activity activity, Date date) {

        String dateString = NMUtil.dateFormatLocaleUser(date);

        // Copies the stored set before adding, because the set returned by getStringSet must not
        // be modified in place.
        Set<String> dateDaysMeal = new HashSet<String>(
                getRatePrefs().getStringSet("date_days_meal", new HashSet<String>()));

        dateDaysMeal.add(dateString);

        //elements with same date are just overwritten

        getRatePrefs().edit().putStringSet("date_days_meal", dateDaysMeal).commit();

        triggerDaysMeal(activity);
    }

    private static boolean getDaysMealAnswer() {

        return getRatePrefs().getBoolean("days_meal_answer", false);
    }

    private static void setDaysMealAnswer() {

        getRatePrefs().edit().putBoolean("days_meal_answer", true).commit();

    }

    private static int getDaysExerciseNumber() {

        return getRatePrefs().getStringSet("date_days_exercise", new HashSet<String>()).size();
    }

    /**
     * Same day-counting scheme as incrementDaysMealNumber, but kept in its own set so meal days
     * and exercise days are counted apart.
     */
    public static void incrementDaysExerciseNumber(Activity activity, Date date) {

        String dateString = NMUtil.dateFormatLocaleUser(date);

        Set<String> dateDaysExercise = new HashSet<String>(
                getRatePrefs().getStringSet("date_days_exercise", new HashSet<String>()));

        dateDaysExercise.add(dateString);

        //elements with same date are just overwritten

        getRatePrefs().edit().putStringSet("date_days_exercise", dateDaysExercise).commit();

        triggerDaysExercise(activity);
    }

    private static boolean getDaysExerciseAnswer() {

        return getRatePrefs().getBoolean("days_exercise_answer", false);
    }

    private static void setDaysExerciseAnswer() {

        getRatePrefs().edit().putBoolean("days_exercise_answer", true).commit();

    }

    /**
     * Builds the shared rating dialog. key names the answer flag that both the positive and the
     * neutral buttons store through switchKey. The negative button only dismisses, so that counter
     * keeps prompting.
     */
    private static AlertDialog getAlert(final Activity activity, final String key) {

        return new AlertDialog.Builder(activity, R.style.RatetDialog)
                .setTitle(activity.getString(R.string.like_the_app))
                .setMessage(activity.getString(R.string.how_about_giving_some_sparklers))

                .setNegativeButton(activity.getString(R.string.not_now), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }

                })

                .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The flag is saved before rateApp runs, so it is stored even if opening
                        // the store throws.
                        switchKey(key);

                        rateApp(activity);

                        dialog.dismiss();

                    }

                })
                .setNeutralButton(activity.getString(R.string.i_have_given), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switchKey(key);

                        dialog.dismiss();
                    }

                })
                .create();
    }

    /**
     * Maps an answer-flag key to its setter. A key that matches no case stores nothing, so its
     * dialog keeps appearing.
     */
    private static void switchKey(String key) {

        switch (key) {

            case "posts_answer":
                setPostsAnswer();
                break;

            case "likes_answer":
                setLikesAnswer();
                break;

            case "followers_answer":
                setFollowersAnswer();
                break;

            case "days_meal_answer":
                setDaysMealAnswer();
                break;

            case "days_exercise_answer":
                setDaysExerciseAnswer();
                break;

        }
    }


    /**
     * A threshold of 0 in resources turns this prompt off. Otherwise the dialog shows on every
     * increment from the threshold onward. With 5, it shows at the 5th, 6th and later posts until
     * the answer flag is set.
     */
    private static void triggerPosts(Activity activity) {

        int triggerNumber = WorkoutApplication.getContext().getResources().getInteger(R.integer.posts_review);

        if (triggerNumber != 0 && getPostsNumber() >= triggerNumber) {

            if (!getPostsAnswer()) getAlert(activity, "posts_answer").show();
        }
    }

    /**
     * Same rule as triggerPosts, using the likes_review threshold and the likes_answer flag.
     */
    private static void triggerLikes(Activity activity) {

        int triggerNumber = WorkoutApplication.getContext().getResources().getInteger(R.integer.likes_review);

        if (triggerNumber != 0 && getLikesNumber() >= triggerNumber) {

            if (!getLikesAnswer()) getAlert(activity, "likes_answer").show();
        }
    }

    /**
     * Same rule as triggerPosts, using the followers_review threshold and the followers_answer
     * flag.
     */
    private static void triggerFollowers(Activity activity) {

        int triggerNumber = WorkoutApplication.getContext().getResources().getInteger(R.integer.followers_review);

        if (triggerNumber != 0 && getFollowersNumber() >= triggerNumber) {

            if (!getFollowersAnswer()) getAlert(activity, "followers_answer").show();
        }
    }

    /**
     * Compares the number of distinct meal days, not meals, with the days_meal_review threshold.
     */
    private static void triggerDaysMeal(Activity activity) {

        int triggerNumber = WorkoutApplication.getContext().getResources().getInteger(R.integer.days_meal_review);

        if (triggerNumber != 0 && getDaysMealNumber() >= triggerNumber) {

            if (!getDaysMealAnswer()) getAlert(activity, "days_meal_answer").show();
        }
    }

    /**
     * Compares the number of distinct exercise days with the days_exercise_review threshold.
     */
    private static void triggerDaysExercise(Activity activity) {

        int triggerNumber = WorkoutApplication.getContext().getResources().getInteger(R.integer.days_exercise_review);

        if (triggerNumber != 0 && getDaysExerciseNumber() >= triggerNumber) {

            if (!getDaysExerciseAnswer()) getAlert(activity, "days_exercise_answer").show();
        }
    }
}
