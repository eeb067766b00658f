/*
 * Persists the feedback signals in a private SharedPreferences file named "feedback_triggers", one
 * key per signal. Times are stored as epoch milliseconds taken from the injected Clock, and every
 * write commits synchronously. getCollectedInfo reads all keys back into a CollectedInfo, treating
 * a missing time as null and a missing ratio or byte count as zero. The public setters write the
 * same keys with caller-chosen values. A stored install time takes precedence over the one from
 * InstallTimeUtils.
 */
package com.meltelio.android.onavoid.proactive;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltelio.android.common.VersionInfo;
import com.meltelio.android.common.utils.Clock;
import com.meltelio.android.common.utils.ClockImpl;
import com.meltelio.android.onavoid.utils.InstallTimeUtils;

import java.util.Date;

public class ProactiveInfoUpdaterSharedPreferences implements ProactiveInfoUpdater {
    
    private final Context context;
    private final Clock clock;
    /**
     * Static, so it is shared by every instance. The first prefs() call binds it using that
     * instance's context, and later instances reuse it.
     */
    private static SharedPreferences mPrefs = null;
    private final String appVersion;

    public ProactiveInfoUpdaterSharedPreferences(Context context, Clock clock, String appVersion) {
        this.context = context;
        this.clock = clock;
        this.appVersion = appVersion;
    }
    
    public static ProactiveInfoUpdaterSharedPreferences create(Context context) {
        return new ProactiveInfoUpdaterSharedPreferences(
                context,
                new ClockImpl(),
                VersionInfo.instance().getSimpleVersion());
    }

    private SharedPreferences prefs() {
        if (mPrefs == null) {
            mPrefs = context.getSharedPreferences("feedback_triggers", Context.MODE_PRIVATE);
        }
        return mPrefs;
    }
    
    @Override
    public void clearCollectedTriggers() {
        // Keeps dialog-shown, rate, decline and rated-version keys, so blocking rules still apply
        // after a clear.
        prefs().edit()
               .remove("lastShareTimestampMs")
               .remove("bestAppSavingsRatio")
               .remove("mostSavedBytes")
               .commit();
    }

    @Override
    public void markFeedbackShown() {
        prefs().edit().putLong("feedbackShownTimestampMs", this.clock.now().getMillis()).commit();
    }

    @Override
    public void markLastShareTime() {
        prefs().edit().putLong("lastShareTimestampMs", this.clock.now().getMillis()).commit();
    }

    @Override
    public void markAppSavingsRatio(float ratio) {
        // Overwrites any stored ratio with the given one; no comparison with the previous value is
        // made.
        prefs().edit().putFloat("bestAppSavingsRatio", ratio).commit();
    }

    @Override
    public void markSavedBytes(long bytes) {
        prefs().edit().putLong("mostSavedBytes", bytes).commit();
    }

    @Override
    public void markUserAction(UserAction action) {
        // RATED writes version and time in one commit. A null action throws NullPointerException
        // from the enum switch.
        switch (action) {
        case RATED:
            prefs().edit()
                   .putString("lastRatedVersion", this.appVersion)
                   .putLong("lastRateTimestampMs", this.clock.now().getMillis())
                   .commit();
            break;
        case NO_THANKS:
            prefs().edit().putLong("lastDeclineTimestampMs", clock.now().getMillis()).commit();
            break;
        }
    }

    private Date getDatePref(String prefName) {
        // -1 marks an absent key, so a missing or negative value reads as null while 0 gives the
        // epoch date.
        final long timestamp = prefs().getLong(prefName, -1);
        return (timestamp >= 0) ? new Date(timestamp) : null;
    }

    private void setDatePref(final String prefName, final Date value) {
        // value must be non-null, since getTime is called on it.
        prefs().edit().putLong(prefName, value.getTime()).commit();
    }

    private Date getInstallTime() {
        // Present only after setInstallTime has been called, or absent after
        // clearSettingsForDebug.
        final Date hardCodedInstallTime = getDatePref("hardCodedInstallTime");
        if (hardCodedInstallTime != null) {
            return hardCodedInstallTime;
        }
        return InstallTimeUtils.getInstallTime(context);
    }

    public void setInstallTime(Date installTime) {
        setDatePref("hardCodedInstallTime", installTime);
    }

    /**
     * Same key and behaviour as markSavedBytes.
     */
    public void setMostSavedBytes(long bytes) {
        prefs().edit().putLong("mostSavedBytes", bytes).commit();
    }

    public void setBestAppSavingsRatio(float ratio) {
        prefs().edit().putFloat("bestAppSavingsRatio", ratio).commit();
    }

    public void setLastDeclineTime(Date declineTime) {
        setDatePref("lastDeclineTimestampMs", declineTime);
    }

    public void setLastRateTime(Date rateTime) {
        setDatePref("lastRateTimestampMs", rateTime);
    }

    public void setLastShareTime(Date shareTime) {
        setDatePref("lastShareTimestampMs", shareTime);
    }

    public void setRatedVersion(String appVersion) {
        prefs().edit().putString("lastRatedVersion", appVersion).commit();
    }

    @Override
    public CollectedInfo getCollectedInfo() {
        // Presence of the shown timestamp doubles as the ever-shown flag, so both come from one
        // read.
        Date lastDialogShowTime = getDatePref("feedbackShownTimestampMs");
        return new CollectedInfo(
                getInstallTime(),
                lastDialogShowTime != null,
                prefs().getString("lastRatedVersion", null),
                lastDialogShowTime,
                getDatePref("lastShareTimestampMs"),
                getDatePref("lastRateTimestampMs"),
                getDatePref("lastDeclineTimestampMs"),
                prefs().getFloat("bestAppSavingsRatio", 0.0f),
                prefs().getLong("mostSavedBytes", 0L));
    }

    public void clearSettingsForDebug() {
        // Removes every key, including the stored install time override.
        prefs().edit().clear().commit();
    }
}
