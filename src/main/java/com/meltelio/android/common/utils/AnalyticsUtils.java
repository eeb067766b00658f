/*
 * Wraps the Google Analytics tracker in a single instance shared by the whole process. Tracker
 * calls, and the startup work queued by the constructor, are handed to a serial executor instead
 * of running on the caller's thread. At startup the instance turns on debug logging on internal
 * builds and records a first-run page view once. When the stored hash differs from the current
 * parameter hash, it resends the device parameters as custom variables. Without a context, or if
 * creation throws, callers get a shared instance whose tracking and lifecycle calls do nothing.
 */
package com.meltelio.android.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.meltelio.android.common.VersionInfo;
import com.meltelio.android.common.network.NetworkUtils;

import java.util.Map;

import static com.meltelio.android.common.utils.SystemParametersUtils.PARAMETERS;

@SuppressWarnings("unused")
public class AnalyticsUtils {

    /**
     * Returned when there is no active network, and also for network types other than wifi and
     * mobile.
     */
    public static final int DISPATCH_INTERVAL_NO_CONNECTIVITY = -1;
    /**
     * The dispatch periods are in seconds: 300 on wifi and 1800 on mobile.
     */
    public static final int DISPATCH_INTERVAL_WIFI_SECONDS = 5 * 60;
    public static final int DISPATCH_INTERVAL_MOBILE_SECONDS = 30 * 60;

    /**
     * Holds one custom variable as a slot index, name, value and scope number, used with page
     * views.
     */
    private static class CustomVariableParams {

        public final int index;
        public final String name;
        public final String value;
        public final int scope;

        public CustomVariableParams(int index, String name, String value, int scope) {
            this.index = index;
            this.name = name;
            this.value = value;
            this.scope = scope;
        }

        @Override
        public String toString() {
            return String.format("CV[%s=%s,index=%s,scope=%s", name, value, index, scope);
        }
    }

    private EasyTracker mEasyTracker;

    private final ThreadedSerialExecutor serialExecutor =
            ThreadedSerialExecutor.createWithDefaultExecutor();

    private Context mApplicationContext;

    private Tracker mTracker;

    /**
     * There can be only one...
     */
    private volatile static AnalyticsUtils sInstance;
    /**
     * Guards only the creation of sInstance in getInstance.
     */
    private final static Object sInstanceLock = new Object();

    /**
     * Returned when there is no context or creation throws. The public tracking and lifecycle
     * calls that reach the tracker are overridden to do nothing.
     */
    private static AnalyticsUtils sEmptyAnalyticsUtils = new AnalyticsUtils(null) {
        @Override
        public void trackEvent(String category, String action, String label, int value) {
        }

        @Override
        public void trackEvent(String category, String action, String label, Long value) {
        }

        @Override
        public void activityStart(Activity activity) {
        }

        @Override
        public void activityStop(Activity activity) {
        }

        @Override
        public void trackPageView(String path) {
        }
    };

    /**
     * Uses double-checked locking on the volatile sInstance. The context matters only until the
     * first real instance exists; after that it is ignored, even when null. If the constructor
     * throws, sInstance stays null, so a later call tries to create it again.
     */
    public static AnalyticsUtils getInstance(Context context) {

        try {

            if (sInstance == null) {
                if (context == null) {
                    return sEmptyAnalyticsUtils;
                }
                synchronized (sInstanceLock) {

                    // sanity check before handing out an instance...
                    if (sInstance == null) {
                        sInstance = new AnalyticsUtils(context);
                    }
                }
            }

            return sInstance;

        } catch (Exception ex) {
            Logger.e(ex);
            return sEmptyAnalyticsUtils;
        }
    }

    /**
     * A null context leaves every tracker field null, which is how the empty instance is built.
     */
    private AnalyticsUtils(final Context context) {

        if (context != null) {

            // Keeps the application context rather than the caller's one, so the long-lived
            // singleton does not hold an activity.
            mApplicationContext = context.getApplicationContext();

            mEasyTracker = EasyTracker.getInstance();
            mEasyTracker.setContext(mApplicationContext);

            mTracker = EasyTracker.getTracker();

            // The startup work runs on the executor, so the constructor returns without touching
            // preferences or sending anything.
            serialExecutor.execute(new Runnable() {

                @Override
                public void run() {

                    Logger.ifmt("Initializing Analytics");

                    if (VersionInfo.instance().isInternalBuild()) {
                        // Verbose logging on internal builds
                        GoogleAnalytics.getInstance(context).setDebug(true);
                        trackPageView(
                                "/DevBuild",
                                new CustomVariableParams(1, "meltelio_dev_build", "yes", 2));
                    }

                    SharedPreferences prefs = getPrefs();

                    // A missing key reads as true, meaning first run. The flag is set to false
                    // right after the page view is queued, so only the first start reports it.
                    if (prefs.getBoolean("gaFirstRunKey", true)) {
                        trackPageView("/Beginning/FirstRun");
                        prefs.edit().putBoolean("gaFirstRunKey", false).commit();
                    }

                    final String savedRefreshHash = prefs.getString("gaRefreshHash", "");

                    Logger.ifmt("currentHash='%s', savedHash='%s'", PARAMETERS.sha1, savedRefreshHash);

                    // Resends only when the stored hash is missing or differs from the current
                    // parameters. DEBUG_clearRefreshHash removes the key, which forces a resend on
                    // the next start.
                    if (!PARAMETERS.sha1.equals(savedRefreshHash)) {

                        Logger.ifmt("Hashes differ, resending custom variables");

                        // The new hash is stored before the page views are queued, so those views
                        // are not the condition for skipping the next resend.
                        prefs.edit().putString("gaRefreshHash", PARAMETERS.sha1).commit();

                        // apiLevel goes in slot 1 and model in slot 2, both scope 1. Each sorted
                        // parameter is then sent under its own path, in slot 1 with scope 3.
                        trackPageView(
                                "/Visitor",
                                new CustomVariableParams(1, "apiLevel", PARAMETERS.apiLevel, 1),
                                new CustomVariableParams(2, "model", PARAMETERS.model, 1)
                        );

                        for (Map.Entry<String, String> e : PARAMETERS.sortedMap.entrySet()) {
                            trackVisitorVariable(e.getKey(), e.getValue());
                        }
                    }
                }
            });
        }
    }

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
    }

    private void trackVisitorVariable(String name, String value) {
        Logger.ifmt("tracking custom variable name=%s, value=%s", name, value);
        trackPageView(
                "/Visitor/" + name,
                new CustomVariableParams(1, name, value, 3));
    }

    public void DEBUG_clearRefreshHash() {
        getPrefs().edit().remove("gaRefreshHash").commit();
    }


    /**
     * A wifi network gives 300, a mobile network gives 1800, and no network or any other type
     * gives -1.
     */
    public static int chooseDispatchInterval(Context context) {

        Optional<NetworkInfo> activeNetwork = NetworkUtils.getActiveNetworkInfo(context);

        return
                !activeNetwork.isPresent() ? DISPATCH_INTERVAL_NO_CONNECTIVITY :
                        activeNetwork.get().getType() == ConnectivityManager.TYPE_WIFI ? DISPATCH_INTERVAL_WIFI_SECONDS :
                                activeNetwork.get().getType() == ConnectivityManager.TYPE_MOBILE ? DISPATCH_INTERVAL_MOBILE_SECONDS :
                                        DISPATCH_INTERVAL_NO_CONNECTIVITY
                ;
    }

    /**
     * The int overload widens the value to a Long; the three-argument overload passes a null Long.
     */
    public void trackEvent(String category, String action, String label, int value) {
        trackEvent(category, action, label, (long) value);
    }

    public void trackEvent(String category, String action, String label) {
        trackEvent(category, action, label, (Long) null);
    }

    /**
     * The try covers only queuing and the log line. The actual sendEvent runs in a second task
     * that synchronizedTrackEvent queues on the same executor. The log therefore appears before
     * the event is sent.
     */
    public void trackEvent(final String category, final String action, final String label, final Long value) {
        serialExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    synchronizedTrackEvent(category, action, label, value);
                    Logger.ifmt("trackEvent: %s / %s / %s / %s", category, action, label, value);

                } catch (Exception e) {
                    Logger.efmt(e, "trackEvent: %s / %s / %s / %s", category, action, label, value);
                }

            }
        });
    }

    private synchronized void synchronizedTrackPageView(String path, CustomVariableParams...customVariables) {
    }

    private void synchronizedTrackEvent(final String category, final String action, final String label, final Long value) {
        serialExecutor.execute(new Runnable() {

            @Override
            public void run() {
                mTracker.sendEvent(category, action, label, value);

            }
        });

    }

    /**
     * activityStart and activityStop hand the activity to EasyTracker on the executor thread,
     * keeping the reference until the task runs.
     */
    public void activityStart(final Activity activity) {
        serialExecutor.execute(new Runnable() {

            @Override
            public void run() {
                mEasyTracker.activityStart(activity);

            }
        });

    }

    public void activityStop(final Activity activity) {
        serialExecutor.execute(new Runnable() {

            @Override
            public void run() {
                mEasyTracker.activityStop(activity);

            }
        });

    }

    public void trackPageView(final String path) {
        serialExecutor.execute(new Runnable() {

            @Override
            public void run() {
                mTracker.sendView(path);

            }
        });
    }

    /**
     * Hands the path and variables to synchronizedTrackPageView. The variables are logged as JSON
     * only when logging is enabled and at least one variable was given; otherwise only the path is
     * logged.
     */
    private void trackPageView(final String path, final CustomVariableParams... customVariables) {
        serialExecutor.execute(new Runnable() {

            @Override
            public void run() {

                synchronizedTrackPageView(path, customVariables);


                if (Logger.SHOULD_LOG && customVariables.length > 0) {
                    Logger.ifmt("trackPageView: path=%s, customVariables=%s", path, new Gson().toJson(customVariables));
                } else {
                    Logger.ifmt("trackPageView: path=%s", path);
                }

            }
        });
    }

    public void trackTimeSpent(String page, long millis) {
        // Rounds up to whole seconds: 1500 ms gives (1500+999)/1000 = 2, 1000 ms gives 1, and 0 ms
        // gives 0.
        final int DELTA = 1000 - 1; // rounds up to whole seconds
        trackEvent("Pages", "Seconds Spent", page, ((int) ((millis + DELTA) / 1000)));
    }

    /**
     * Asks GAServiceManager to send queued hits now; any exception is logged and not rethrown.
     */
    public void dispatch() {

        try {
            GAServiceManager.getInstance().dispatch();
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * The period is chosen from the network that is active at the moment of the call, so it needs
     * calling again after connectivity changes.
     */
    public void setDispatchPeriod() {
        GAServiceManager.getInstance().setDispatchPeriod(chooseDispatchInterval(mApplicationContext));
    }
}
