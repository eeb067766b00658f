/*
 * Evaluates rating triggers and blocks from one CollectedInfo snapshot using fixed millisecond
 * thresholds. Time checks go through two helpers. One counts an event as recent when it happened
 * within the threshold. The other counts an event as old when more than the threshold has passed
 * or the time is unknown. Callers pass "now" explicitly, so results depend only on the snapshot
 * and that date.
 */
package com.meltelio.android.onavoid.proactive;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * Pulling all the logic about which triggers currently trigger and whether they're blocked or not.
 */
public class ProactiveRatingHelper {

    public static final float TOP_SAVER_GOOD_SAVINGS_RATIO = 0.4f;
    public static final long FALLBACK_MS_SINCE_INSTALL = 30 * DateUtils.DAY_IN_MILLIS;
    public static final long MIN_MS_LAST_SHARE_INTERVAL = 60 * DateUtils.SECOND_IN_MILLIS;
    public static final long TOTAL_GOOD_SAVINGS_BYTES = 5242880L;
    public static final long MIN_MS_OLDER_VERSION_RATE_INTERVAL = 3 * DateUtils.DAY_IN_MILLIS;
    public static final long MIN_MS_SINCE_LAST_DECLINE = 14 * DateUtils.DAY_IN_MILLIS;

    private final ProactiveInfoUpdater.CollectedInfo collectedInfo;

    public ProactiveRatingHelper(final ProactiveInfoUpdater.CollectedInfo collectedInfo) {
        this.collectedInfo = collectedInfo;
    }

    public static ProactiveRatingHelper create(
            final ProactiveInfoUpdater.CollectedInfo collectedInfo,
            final Context context) {

        return new ProactiveRatingHelper(collectedInfo);
    }

    public boolean alreadyRatedVersion(final String appVersion) {
        // Null-checked first, so a never-rated install returns false for any version, including a
        // null one.
        return collectedInfo.lastRatedAppVersion() != null &&
                collectedInfo.lastRatedAppVersion().equals(appVersion);
    }

    public boolean recentlyDeclinedToRate(final Date now) {
        return isRecentEnough(collectedInfo.lastDeclineTime(), now, MIN_MS_SINCE_LAST_DECLINE);
    }

    public boolean neverSeenDialogAndFallbackIsTriggered(final Date now) {
        // Both conditions are required: once the dialog has been shown, the 30-day fallback no
        // longer fires.
        return !collectedInfo.hasFeedbackEverBeenShown() &&
               isOldEnough(collectedInfo.installTime(), now, FALLBACK_MS_SINCE_INSTALL);

    }

    public boolean recentlyShared(final Date now) {
        return isRecentEnough(collectedInfo.lastShareTime(), now, MIN_MS_LAST_SHARE_INTERVAL);
    }

    public boolean recentlyRated(final Date now) {
        return isRecentEnough(collectedInfo.lastRateTime(), now, MIN_MS_OLDER_VERSION_RATE_INTERVAL);
    }

    private boolean isRecentEnough(
            final Date eventTime,
            final Date now,
            final long thresholdMs) {

        // Inclusive bound: a share at 10:00:00 checked at 10:01:00 gives 60000 <= 60000, so true.
        // An event later than now gives a negative difference and also counts as recent.
        return eventTime != null && (now.getTime() - eventTime.getTime() <= thresholdMs);
    }

    private boolean isOldEnough(
            final Date eventTime,
            final Date now,
            final long thresholdMs) {

        // A null time counts as old enough. Exactly 30 days after install gives a difference equal
        // to the threshold, so false until one more millisecond passes.
        return eventTime == null || (now.getTime() - eventTime.getTime() > thresholdMs);
    }

    public boolean seenGoodSavings() {
        // Either threshold alone suffices, and both bounds are inclusive: a ratio of exactly 0.4
        // counts.
        return collectedInfo.bestAppSavingsRatio() >= TOP_SAVER_GOOD_SAVINGS_RATIO ||
               collectedInfo.mostBytesSaved() >= TOTAL_GOOD_SAVINGS_BYTES;
    }
}
