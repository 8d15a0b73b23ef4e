/*
 * Maps app paths to navigation actions, and accepts them with or without the app's scheme prefix.
 * Most actions start an Activity, with extras taken from path parameters and from the caller's
 * Bundle. A static initializer registers every pattern through mount into two insertion-ordered
 * maps that share the same keys: one holds the action and the other holds the screen name used for
 * analytics. route turns each pattern into a regular expression, runs the first one that matches
 * the whole path, and then records a screen view. Several actions call route again, so premium
 * gating, remote-config choices and their tracking run nested inside an outer route call.
 */
package br.com.qualerio.progress.presentation.router;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import br.com.qualerio.progress.R;
import br.com.qualerio.progress.WorkoutApplication;
import br.com.qualerio.progress.analytics.Analytics;
import br.com.qualerio.progress.data.model.consts.AnalyticsEvents;
import br.com.qualerio.progress.data.preferences.AuthPreferences;
import br.com.qualerio.progress.data.preferences.SettingsPreferences;
import br.com.qualerio.progress.presentation.activity.add_exercise.AddExerciseActivity;
import br.com.qualerio.progress.presentation.activity.audio_training.AudioTrainingActivity;
import br.com.qualerio.progress.presentation.activity.audio_training.MapResumeActivity;
import br.com.qualerio.progress.presentation.activity.badges.BadgesActivity;
import br.com.qualerio.progress.presentation.activity.client_support.ClientSupportActivity;
import br.com.qualerio.progress.presentation.activity.comingsoon.ComingSoonActivity;
import br.com.qualerio.progress.presentation.activity.edit_profile.EditProfileActivity;
import br.com.qualerio.progress.presentation.activity.first_level.FirstLevelActivity;
import br.com.qualerio.progress.presentation.activity.invite_supporter.InviteSupporterActivity;
import br.com.qualerio.progress.presentation.activity.loading.LoadingActivity;
import br.com.qualerio.progress.presentation.activity.loading.PreviewExerciseActivity;
import br.com.qualerio.progress.presentation.activity.login.LoginChatActivity;
import br.com.qualerio.progress.presentation.activity.main.MainActivity;
import br.com.qualerio.progress.presentation.activity.menu.AlarmsSettingsActivity;
import br.com.qualerio.progress.presentation.activity.more.TermOfUseActivity;
import br.com.qualerio.progress.presentation.activity.numee_chat.WktChatActivity;
import br.com.qualerio.progress.presentation.activity.popup.PopupActivity;
import br.com.qualerio.progress.presentation.activity.search.SearchExercisesActivity;
import br.com.qualerio.progress.presentation.activity.search.SearchTrainingsActivity;
import br.com.qualerio.progress.presentation.activity.social.FeedCommentActivity;
import br.com.qualerio.progress.presentation.activity.social.LikesActivity;
import br.com.qualerio.progress.presentation.activity.social.ThirdPartyProfileActivity;
import br.com.qualerio.progress.presentation.activity.subscription.LocalSubscriptionActivity;
import br.com.qualerio.progress.presentation.activity.subscription.SubscriptionActivity;
import br.com.qualerio.progress.presentation.activity.training.TrainingActivity;
import br.com.qualerio.progress.presentation.activity.training.VideoTrainingActivity;
import br.com.qualerio.progress.presentation.activity.trainingPlan.CompleteTrainingPlanActivity;
import br.com.qualerio.progress.presentation.activity.trainingPlan.EditTrainingPlanActivity;
import br.com.qualerio.progress.presentation.activity.trainingPlan.EditWeekTrainingPlanActivity;
import br.com.qualerio.progress.presentation.activity.webview.CancelSubscriptionWebActivity;
import br.com.qualerio.progress.presentation.activity.webview.SubscriptionWebActivity;
import br.com.qualerio.progress.presentation.activity.webview.WebViewActivity;
import br.com.qualerio.progress.presentation.activity.workouts.WorkoutsActivity;
import br.com.qualerio.progress.util.NMUtil;
import br.com.qualerio.progress.util.helpers.IntercomHelper;
import br.com.qualerio.progress.util.helpers.LocaleChangeHelper;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * All state is static and filled once when the class loads; callers use the static route
 * overloads, getScheme and the Bundle key constants.
 */
public class Router {

    public static final String LOGIN_PARTNERS_METADATA = "LOGIN_PARTNERS_METADATA";
    //Activity extras
    public static String SUBS_REMOTE_ID = "remoteConfigId";
    /**
     * Bundle keys used by the subscription routes. The screen, remote and push ids are set from
     * path segments, SUBSCRIPTION_EXTRA is read as the checkout registration method, and
     * SUBS_FROM_EVENT names the gated feature that sent the user to subscribe.
     */
    public static String SUBS_SCREEN_ID = "subsScreenId";
    public static String SUBSCRIPTION_EXTRA = "subsExtra";
    public static String SUBS_FROM_EVENT = "fromEvent";
    public static String SUBS_PUSH_ID = "pushId";
    public static String SUBS_SCREENS = "subsScreensJson";


    /**
     * Pattern to action. Insertion order is the order route tries patterns, so an earlier pattern
     * wins when two could match. Mounting an existing pattern again replaces its action but keeps
     * its first position.
     */
    private static LinkedHashMap<String, RouteAction> routeMap = new LinkedHashMap<>();
    /**
     * Pattern to the screen name reported after the action runs; mount fills it with the same key
     * as routeMap.
     */
    private static LinkedHashMap<String, String> screenMap = new LinkedHashMap<>();

    static {

        //DEBUG ROUTES
        mount("debug/set_server_address/*", "Set Server Address", (activity, path, params, data, options) -> {
            // Applies only in debuggable builds; otherwise the path is ignored. Because * becomes
            // (.*), everything after the prefix, slashes included, is stored as the server
            // address; e.g. debug/set_server_address/abc stores abc.
            if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
                return;
            }
            String address = path.replace("debug/set_server_address/", "");
            Timber.tag("NM_debug_address").d(address);
            SettingsPreferences.Companion.setServerAddress(address);
        });

        mount("alarms_settings", "AlarmsSettings", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, AlarmsSettingsActivity.class);
            activity.startActivity(intent);
        });


        //Subscribe.
        mount("subscribe_web", "Subscribe", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, SubscriptionWebActivity.class);
            if (data != null) {
                intent.putExtras(data);
            }
            activity.startActivity(intent);
            // Sets the slide_in_up/none_out animation pair for the activity just started, so it
            // must follow startActivity.
            activity.overridePendingTransition(R.anim.slide_in_up, R.anim.none_out);
        });

        mount("cancel_subscribe_web", "Cancel Subscribe", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, CancelSubscriptionWebActivity.class);
            if (data != null) {
                intent.putExtras(data);
            }
            // Put after the caller's extras, so this title replaces any title passed in data.
            intent.putExtra("title", activity.getString(R.string.cancel_subscription));
            activity.startActivity(intent);
        });

        //Websites.
        mount("webview/*", "Webview", (activity, path, params, data, options) -> {
            String url = path.replace("webview/", "");
            WebViewActivity.Companion.open(activity, url, null);
        });


        //APP
        mount("settings", "Settings", (activity, path, params, data, options) -> MainActivity.Companion.startBottomNavActivity(activity, "settings", data));

        mount("tos", "TOS", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, TermOfUseActivity.class);
            activity.startActivity(intent);
        });

        mount("search_trainings", "Search Trainings", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, SearchTrainingsActivity.class);
            if (data != null) {
                intent.putExtras(data);
            }
            activity.startActivity(intent);
            // The event is logged on every routing to this screen, after the activity is started.
            Analytics.INSTANCE.customEvent("search_training_activity");
        });

        // The id segment becomes ([\w-]*), which accepts only letters, digits, underscore and
        // hyphen. So workouts/abc-12 yields trainingId abc-12, while an id with a dot or slash
        // matches no route.
        mount("workouts/:trainingId", "Workouts", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, WorkoutsActivity.class);
            // Set before the caller's extras are merged, so a trainingIdExtras key in data
            // replaces the value from the path.
            intent.putExtra("trainingIdExtras", params.get("trainingId"));
            if (data != null) {
                intent.putExtras(data);
            }
            activity.startActivity(intent);
        });


        //Bottom Menu Items
        mount("trainings", "Trainings", (activity, path, params, data, options) -> MainActivity.Companion.startBottomNavActivity(activity, "trainings", data));
        mount("history", "History", (activity, path, params, data, options) -> MainActivity.Companion.startBottomNavActivity(activity, "history", data));
        mount("feed", "Feed", (activity, path, params, data, options) -> MainActivity.Companion.startBottomNavActivity(activity, "feed", data));
        // Unlike the other tabs, plan always passes a non-null Bundle, an empty one when the
        // caller gave none.
        mount("plan", "Plan", (activity, path, params, data, options) -> MainActivity.Companion.startBottomNavActivity(activity, "plan", (data != null ? data : new Bundle())));
        // Opens the same screen as feed/:postId/comments and feed/:postId, with autoFocus also
        // set. The three never clash because the id group cannot match a slash, so feed/42/comment
        // fits only this pattern.
        mount("feed/:postId/comment", "FeedComment", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, FeedCommentActivity.class);
            intent.putExtra("postId", params.get("postId"));
            intent.putExtra("autoFocus", true);
            activity.startActivity(intent);
        });
        mount("feed/:postId/comments", "FeedComments", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, FeedCommentActivity.class);
            intent.putExtra("postId", params.get("postId"));
            activity.startActivity(intent);
        });
        mount("feed/:postId/likes", "FeedLikes", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, LikesActivity.class);
            intent.putExtra("postId", params.get("postId"));
            activity.startActivity(intent);
        });
        mount("profile", "Profile", (activity, path, params, data, options) -> MainActivity.Companion.startBottomNavActivity(activity, "profile", data));


        mount("edit_profile", "Edit Profile", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, EditProfileActivity.class);
            activity.startActivity(intent);
        });

        // The plan id goes under planIdExtras; caller data is not merged here.
        mount("edit_training_plan/:planId", "Edit Training Plan", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, EditTrainingPlanActivity.class);
            intent.putExtra("planIdExtras", params.get("planId"));
            activity.startActivity(intent);
        });

        mount("edit_training_plan_week/:weekId", "Edit Training Plan Week", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, EditWeekTrainingPlanActivity.class);
            intent.putExtra("weekIdExtras", params.get("weekId"));
            activity.startActivity(intent);
        });


        mount("training_plan_complete", "Training Plan", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, CompleteTrainingPlanActivity.class);
            activity.startActivity(intent);
        });

        // Mounted before profile/:userId, but the two never match the same path, since the id
        // group cannot span the slash before badges.
        mount("profile/:profileId/badges", "Badges", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, BadgesActivity.class);
            intent.putExtra("profileId", params.get("profileId"));
            activity.startActivity(intent);
        });

        mount("random/:durationId", "Loading Random Workout", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, LoadingActivity.class);
            intent.putExtra("random", true);
            // parseInt throws NumberFormatException when the segment is empty or not a decimal
            // int, e.g. random/ or random/abc; random/20 puts duration 20. Caller extras are
            // merged afterwards, so a duration in data replaces it.
            intent.putExtra("duration", Integer.parseInt(params.get("durationId")));
            if (data != null) {
                intent.putExtras(data);
            }
            activity.startActivity(intent);
        });
        mount("loading", "Loading Filtered Workout", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, LoadingActivity.class);
            if (data != null) {
                intent.putExtras(data);
            }
            activity.startActivity(intent);
        });
        mount("loadingWorkout/:trainingId/:workoutId", "Loading WorkoutItem",
                (activity, path, params, data, options) -> {
                    Intent intent = new Intent(activity, LoadingActivity.class);
                    // The training id goes under trainingID, a different key from the
                    // trainingIdExtras used by the workouts and training routes.
                    intent.putExtra("trainingID", params.get("trainingId"));
                    intent.putExtra("workoutId", params.get("workoutId"));
                    activity.startActivity(intent);
                });

        // Builds the same Intent, with the same two extras, as
        // loadingWorkout/:trainingId/:workoutId.
        mount("loadingAudioWorkout/:trainingId/:workoutId", "Loading WorkoutItem",
                (activity, path, params, data, options) -> {
                    Intent intent = new Intent(activity, LoadingActivity.class);
                    intent.putExtra("trainingID", params.get("trainingId"));
                    intent.putExtra("workoutId", params.get("workoutId"));
                    activity.startActivity(intent);
                });
        // The chat state comes only from the path; data and opts are not read.
        mount("chat/:initState", "Chat",
                (activity, path, params, data, options) -> {
                    Intent intent = new Intent(activity, WktChatActivity.class);
                    intent.putExtra("initState", params.get("initState"));
                    activity.startActivity(intent);
                });
        mount("volatile_chat/:initState", "Chat",
                (activity, path, params, data, options) -> {
                    Intent intent = new Intent(activity, LoginChatActivity.class);
                    intent.putExtra("volatileChat", true);
                    intent.putExtra("initState", params.get("initState"));
                    // Caller extras are merged last, so data can replace volatileChat or
                    // initState.
                    if (data != null) {
                        intent.putExtras(data);
                    }
                    activity.startActivity(intent);
                });

        mount("login_chat", "Chat",
                (activity, path, params, data, options) -> {
                    Intent intent = new Intent(activity, LoginChatActivity.class);
                    intent.putExtra("volatileChat", true);
                    if (data != null) {
                        intent.putExtras(data);
                    }
                    activity.startActivity(intent);
                });

        mount("add_exercise/:exerciseId/:duration", "AddExercise", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, AddExerciseActivity.class);
            // Unlike log/:exerciseId/:duration, caller extras go in first and the path values then
            // replace them. A non-numeric duration segment throws NumberFormatException before the
            // activity starts.
            if (data != null) {
                intent.putExtras(data);
            }
            intent.putExtra("exerciseId", params.get("exerciseId"));
            intent.putExtra("duration", Integer.parseInt(params.get("duration")));
            activity.startActivity(intent);
        });

        mount("stopwatch/:exerciseId", "Stopwatch",
                (activity, path, params, data, options) -> {
                    Intent intent = new Intent(activity, AudioTrainingActivity.class);
                    intent.putExtra("stopwatchExerciseId", params.get("exerciseId"));
                    activity.startActivity(intent);
                });


        mount("comingsoon/:exerciseId", "ComingSoon",
                (activity, path, params, data, options) -> {
                    Intent intent = new Intent(activity, ComingSoonActivity.class);
                    // The exercise id is put under stopwatchExerciseId, the same key the stopwatch
                    // route uses.
                    intent.putExtra("stopwatchExerciseId", params.get("exerciseId"));
                    activity.startActivity(intent);

                });


        mount("popup", "PopupBadge", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, PopupActivity.class);
            if (data != null) {
                intent.putExtras(data);
            }
            activity.startActivity(intent);
            // Passing 0 for both animations shows the popup with no transition.
            activity.overridePendingTransition(0, 0);
        });

        mount("invite_supporters", "Invite Supporters", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, InviteSupporterActivity.class);
            if (data != null) {
                intent.putExtras(data);
            }
            activity.startActivity(intent);
        });

        mount("invite_supporters_training", "Invite Supporters", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, InviteSupporterActivity.class);
            if (data != null) {
                intent.putExtras(data);
            }
            // Set after the caller's extras, so isForTrainings is true here whatever data holds.
            intent.putExtra("isForTrainings", true);
            activity.startActivity(intent);
        });

        mount("first_level", "First Level", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, FirstLevelActivity.class);
            activity.startActivity(intent);
        });

        // Shares the screen name First Level with first_level, so analytics reports both under one
        // name.
        mount("preview_exercise", "First Level", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, PreviewExerciseActivity.class);
            if (data != null) {
                intent.putExtras(data);
            }
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        });

        mount("subscribe_inapp", "Subscription", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, SubscriptionActivity.class);
            if (data != null) {
                intent.putExtras(data);
            }
            activity.startActivity(intent);
        });

        mount("subscribe_local_inapp", "Subscription", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, LocalSubscriptionActivity.class);
            if (data != null) {
                intent.putExtras(data);
            }
            activity.startActivity(intent);
        });

        // Another user's profile, with the id under the lowercase key userid. Plain profile is a
        // separate exact pattern that opens the profile tab.
        mount("profile/:userId", "Profile", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, ThirdPartyProfileActivity.class);
            intent.putExtra("userid", params.get("userId"));
            activity.startActivity(intent);
        });


        mount("subscription/:screenId", "Subscription", (activity, path, params, data, options) -> {
            // Copies data into a fresh Bundle so the caller's Bundle is not changed, adds the
            // screen id, then re-enters route with the plain subscription path, whose action picks
            // the purchase screen. E.g. subscription/annual forwards subsScreenId=annual.
            Bundle subsBundle = new Bundle();
            if (data != null) {
                subsBundle.putAll(data);
            }
            subsBundle.putString(SUBS_SCREEN_ID, params.get("screenId"));

            route(activity, "subscription", subsBundle);
        });

        mount("remote_subscription/:remoteId/:pushId", "Subscription", (activity, path, params, data, options) -> {
            // Skips the remote-config choice made by subscription and always opens the local
            // in-app purchase screen, carrying the remote and push ids from the path.
            Bundle subsBundle = new Bundle();
            if (data != null) {
                subsBundle.putAll(data);
            }
            subsBundle.putString(SUBS_REMOTE_ID, params.get("remoteId"));
            subsBundle.putString(SUBS_PUSH_ID, params.get("pushId"));

            route(activity, "subscribe_local_inapp", subsBundle);
        });


        mount("subscription", "Subscription", (activity, path, params, data, options) -> {

            // Starts a remote config fetch; the getBoolean reads below return whatever values the
            // instance has already activated.
            FirebaseRemoteConfig.getInstance().fetch();

            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("af_date_a", NMUtil.dateFormat(new Date()));
            // The registration method is the caller's SUBSCRIPTION_EXTRA value when present,
            // otherwise popup_webview.
            eventValue.put("af_registration_method", (data != null && data.containsKey(SUBSCRIPTION_EXTRA) ? data.get(SUBSCRIPTION_EXTRA) : "popup_webview"));

            // Checkout initiation is reported on every call, before the purchase screen is chosen.
            AppsFlyerLib.getInstance().trackEvent((activity), "af_initiated_checkout", eventValue);

            boolean inAppWebView = FirebaseRemoteConfig.getInstance().getBoolean("inapp_webview_br");
            boolean localInapp = FirebaseRemoteConfig.getInstance().getBoolean("local_inapp_purchase");

            // The web checkout opens only when inapp_webview_br is on and the language contains
            // pt. In every other case, local_inapp_purchase picks subscribe_local_inapp when true
            // and subscribe_inapp when false. E.g. inapp_webview_br=true, language en,
            // local_inapp_purchase=false goes to subscribe_inapp.
            if (inAppWebView) {
                if (LocaleChangeHelper.INSTANCE.getLanguage(activity).contains("pt")) {
                    // data is forwarded unchanged to whichever screen is chosen, so keys such as
                    // subsScreenId reach it.
                    route(activity, "subscribe_web", data);
                } else {
                    if (localInapp) {
                        route(activity, "subscribe_local_inapp", data);
                    } else {
                        route(activity, "subscribe_inapp", data);
                    }
                }
            } else {
                if (localInapp) {
                    route(activity, "subscribe_local_inapp", data);
                } else {
                    route(activity, "subscribe_inapp", data);
                }
            }
        });

        mount("client_support", "Client Support", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, ClientSupportActivity.class);
            activity.startActivity(intent);
        });

        mount("training", "TrainingPlay", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, TrainingActivity.class);
            if (data != null) {
                intent.putExtras(data);
            }
            activity.startActivity(intent);
        });

        mount("search_exercises", "SearchExercises", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, SearchExercisesActivity.class);
            if (data != null) {
                intent.putExtras(data);
            }
            activity.startActivity(intent);
        });

        mount("search_exercises_plan", "SearchExercises", (activity, path, params, data, options) -> {
            // A new Bundle is built, so any data passed to this route is dropped and
            // search_exercises receives only addToPlan=true.
            Bundle planData = new Bundle();
            planData.putBoolean("addToPlan", true);
            route(activity, "search_exercises", planData);
        });

        mount("consultant_support", "consultSupport", (activity, path, params, data, options) -> {
            Analytics.INSTANCE.customEvent("chat_support_nutri");
            IntercomHelper.INSTANCE.openConsultantMode(activity);
        });

        mount("fitness_support", "consultSupport", (activity, path, params, data, options) -> {
            Analytics.INSTANCE.customEvent("chat_support_trainer");
            IntercomHelper.INSTANCE.openTrainerMode(activity);
        });

        mount("video_training", "Video Training", (activity, path, params, data, options) -> {
            // lockedTraining defaults to true when data is null or lacks the key, so a non-premium
            // user with no extras is sent to subscription. Only an explicit false, or premium
            // status, opens the player.
            boolean lockedTraining = data != null && data.containsKey("lockedTraining") ? data.getBoolean("lockedTraining") : true;
            if (lockedTraining && !AuthPreferences.Companion.getIsPremium()) {
                Bundle sBundle = new Bundle();
                // fromactivity records the normalized path, here video_training. Only this new
                // Bundle goes to subscription; the caller's data is not forwarded.
                sBundle.putString("fromactivity", path);
                sBundle.putString(SUBS_FROM_EVENT, "videoTraining");
                route(activity, "subscription", sBundle);
            } else {
                Intent intent = new Intent(activity, VideoTrainingActivity.class);
                if (data != null) {
                    intent.putExtras(data);
                }
                activity.startActivity(intent);
            }
        });

        mount("audio_training", "TrainingPlay", (activity, path, params, data, options) -> {
            // Same gate as video_training, reporting audioTraining as the source event and merging
            // data only when the player opens.
            boolean lockedTraining = data != null && data.containsKey("lockedTraining") ? data.getBoolean("lockedTraining") : true;
            if (lockedTraining && !AuthPreferences.Companion.getIsPremium()) {
                Bundle sBundle = new Bundle();
                sBundle.putString("fromactivity", path);
                sBundle.putString(SUBS_FROM_EVENT, "audioTraining");
                route(activity, "subscription", sBundle);

            } else {
                Intent intent = new Intent(activity, AudioTrainingActivity.class);
                if (data != null) {
                    intent.putExtras(data);
                }
                activity.startActivity(intent);
            }
        });

        mount("classes_with_specialists", "Classes With Specialists", (activity, path, params, data, options) -> {
            if (AuthPreferences.Companion.getIsPremium()) {
                // Premium users are routed through the webview pattern to a fixed address; others
                // go to subscription tagged lives.
                route(activity, "webview/https://web.fitapp.example/lives");

            } else {
                Bundle sBundle = new Bundle();
                sBundle.putString("fromactivity", path);
                sBundle.putString(SUBS_FROM_EVENT, "lives");
                route(activity, "subscription", sBundle);
            }
        });

        mount("menus", "Menus", (activity, path, params, data, options) -> {
            // Same gate as classes_with_specialists, with a different fixed address and the event
            // tag menus.
            if (AuthPreferences.Companion.getIsPremium()) {
                route(activity, "webview/https://drive.google.com/file/d/1W8R5v25gOEcl_cdzMV3XcPVxccKE9tFx/view?usp=sharing");
            } else {
                Bundle sBundle = new Bundle();
                sBundle.putString("fromactivity", path);
                sBundle.putString(SUBS_FROM_EVENT, "menus");
                route(activity, "subscription", sBundle);
            }
        });

        mount("audio_training_map", "Audio Training Map", (activity, path, params, data, options) -> {
            Intent intent = new Intent(activity, MapResumeActivity.class);
            if (data != null) {
                intent.putExtras(data);
            }
            activity.startActivity(intent);
        });


        // Opens the trainings tab under the separate screen name Library.
        mount("library", "Library", (activity, path, params, data, options) -> MainActivity.Companion.startBottomNavActivity(activity, "trainings", data));
        mount("training/:trainingId", "Training", (activity, path, params, data, options) -> {
            // Same Intent as workouts/:trainingId. Plain training is a different route, because a
            // pattern must match the whole path.
            Intent intent = new Intent(activity, WorkoutsActivity.class);
            intent.putExtra("trainingIdExtras", params.get("trainingId"));
            if (data != null) {
                intent.putExtras(data);
            }
            activity.startActivity(intent);
        });
        mount("exercises", "Exercises", (activity, path, params, data, options) -> {
            // Premium users open exercise search with no extras; others go to subscription tagged
            // exercises.
            if (AuthPreferences.Companion.getIsPremium()) {
                Intent intent = new Intent(activity, SearchExercisesActivity.class);
                activity.startActivity(intent);
            } else {
                Bundle sBundle = new Bundle();
                sBundle.putString("fromactivity", path);
                sBundle.putString(SUBS_FROM_EVENT, "exercises");
                route(activity, "subscription", sBundle);
            }
        });
        mount("log/:exerciseId/:duration", "LogExerciseRequest",
                (activity, path, params, data, options) -> {
                    // Extras come only from the path; the duration segment must parse as an int or
                    // NumberFormatException is thrown.
                    Intent intent = new Intent(activity, AddExerciseActivity.class);
                    intent.putExtra("exerciseId", params.get("exerciseId"));
                    intent.putExtra("duration", Integer.parseInt(params.get("duration")));
                    activity.startActivity(intent);
                });

        //Deep link to a feed post by ID.
        mount("feed/:postId", "Post", (activity, path, params, data, options) -> {
            // Mounted after the comment, comments and likes patterns, but none of them overlap,
            // since a post id cannot contain a slash.
            Intent intent = new Intent(activity, FeedCommentActivity.class);
            intent.putExtra("postId", params.get("postId"));
            activity.startActivity(intent);
        });

        mount("log/:exerciseId", "LogExerciseRequest",
                (activity, path, params, data, options) -> {
                    Intent intent = new Intent(activity, AddExerciseActivity.class);
                    intent.putExtra("exerciseId", params.get("exerciseId"));
                    // With no duration in the path, a duration of 10 is sent.
                    intent.putExtra("duration", 10);
                    activity.startActivity(intent);
                });

        mount("chat", "Chat", (activity, path, params, data, options) -> {
            // Only the exact path chat reaches this action. chat/ with nothing after it still
            // matches chat/:initState, because [\w-]* accepts an empty segment, and passes an
            // empty initState.
            Intent intent = new Intent(activity, WktChatActivity.class);
            activity.startActivity(intent);
        });


    }

    private interface RouteAction {
        /**
         * params holds the values of the pattern's :name segments keyed by name, and is empty for
         * patterns without them. path is the normalized path without the scheme, and data is the
         * caller's Bundle, which may be null.
         */
        void onRoute(Activity activity, String path, HashMap<String, String> params, Bundle data, Bundle opts);
    }

    /**
     * Registers a route pattern with its screen name and action.
     */
    private static void mount(final String path, String screen, final RouteAction route) {
        // Both maps get the same key, so screenMap.get in route finds the screen name of any
        // mounted pattern.
        routeMap.put(path, route);
        screenMap.put(path, screen);
    }


    /**
     * Routes a path, with or without the app scheme prefix.
     */
    public static void route(Activity activity, String path) {
        // Passes null data and opts, so actions that merge caller extras skip that step.
        route(activity, path, null, null);
    }

    /**
     * Routes a path, with or without the app scheme prefix.
     */
    public static void route(Activity activity, String path, Bundle data) {
        route(activity, path, data, null);
    }

    public static String getScheme() {
        // Reads the same scheme string resource that route strips, through the application
        // context, so no Activity is needed.
        return WorkoutApplication.getContext().getString(R.string.scheme);
    }

    /**
     * Runs the first mounted route whose pattern matches the path.
     */
    public static void route(Activity activity, String path, Bundle data, Bundle opts) {
        String cleanScheme = activity.getString(R.string.scheme);
        String normalizedPath = path.replace(cleanScheme + "://", "");

        // Tries patterns in mount order and stops at the first full match; when none match, no
        // action runs and no screen view is sent.
        for (String routePath : routeMap.keySet()) {
            // replace * and :key with capture groups + escape ?
            String regexPath = routePath
                    .replaceAll("\\*", "(.*)")
                    .replaceAll(":(\\w*)", "([\\\\w-]*)")
                    .replaceAll("\\?", "\\\\?");
            // Example: add_exercise/:exerciseId/:duration becomes add_exercise/([\w-]*)/([\w-]*).
            // Pattern.matches needs the whole path to fit, so add_exercise/7/30 matches and
            // add_exercise/7/30/x does not.
            if (Pattern.matches(regexPath, normalizedPath)) {
                // collect parameter names
                List<String> paramKeys = new ArrayList<>();
                // Scans the original pattern rather than the regex, so keys are collected left to
                // right, the same order as the capture groups.
                Matcher keyMatch = Pattern.compile(":(\\w*)").matcher(routePath);
                while (keyMatch.find()) {
                    paramKeys.add(keyMatch.group(1));
                }
                HashMap<String, String> params = new HashMap<>();
                Matcher valueMatch = Pattern.compile(regexPath).matcher(normalizedPath);
                // find must run before group can be read, and the same regex and input already
                // passed matches above.
                valueMatch.find();
                if (paramKeys.size() > 0) {
                    // Pairs group i+1 with the i-th key, so add_exercise/7/30 gives exerciseId=7
                    // and duration=30. Patterns with no :key leave params empty even when *
                    // captured text.
                    for (int i = 0; i < valueMatch.groupCount(); i++) {
                        params.put(paramKeys.get(i), valueMatch.group(i + 1));
                    }
                }
                String screen = screenMap.get(routePath);
                beforeRoute(activity, screen, normalizedPath, params);
                // The action runs between the two hooks. When an action calls route itself, the
                // inner screen is tracked first and the outer one last. E.g. a non-premium
                // video_training, with remote config selecting subscribe_inapp, logs Subscription,
                // Subscription, then Video Training.
                routeMap.get(routePath).onRoute(activity, normalizedPath, params, data, opts);
                afterRoute(activity, screen, normalizedPath, params);
                // Stops the loop so later patterns that might also match never run; each call
                // fires at most one action.
                break;
            }
        }
    }

    private static void afterRoute(Activity activity, String screen, String normalizedPath,
                                   HashMap<String, String> params) {
        // The name comes from screenMap, so patterns sharing a screen name, such as the
        // subscription routes, are reported the same way.
        trackRoute(screen);
    }

    private static void trackRoute(String screen) {
        // Logs the screen name through Timber, then sends a Google Analytics screen view on the
        // tracker from AnalyticsEvents with that name set as the screen.
        Timber.tag("TN-Analytics").d("Route analytics: " + screen);
        Tracker tracker = AnalyticsEvents.getNewTrackerTN();
        tracker.setScreenName(screen);
        tracker.send(
                new HitBuilders.ScreenViewBuilder().build()
        );
    }

    private static void beforeRoute(Activity activity, String screen, String normalizedPath,
                                    HashMap<String, String> params) {
    }


}
