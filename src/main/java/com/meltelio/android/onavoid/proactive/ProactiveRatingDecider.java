/*
 * Decides whether to prompt for an app rating. It combines helper checks against a "now" and an
 * app version captured at construction. finalDecision says yes only when at least one trigger
 * fires and no block applies. Triggers are the install fallback, a recent share or good savings;
 * blocks are this version already rated, a recent decline or a recent rating. Each step is logged
 * through the injected LogInterface.
 */
package com.meltelio.android.onavoid.proactive;

import com.meltelio.android.common.utils.LogInterface;
import com.meltelio.android.common.utils.Logger;

import java.util.Date;

public class ProactiveRatingDecider {

    private final ProactiveRatingHelper helper;
    /**
     * Fixed for the object's life, so repeated calls give the same answer for the same snapshot.
     */
    private final Date now;
    private final String appVersion;
    private final LogInterface log;

    public ProactiveRatingDecider(
            final ProactiveRatingHelper helper,
            final Date now,
            final String appVersion,
            final LogInterface log) {

        this.helper = helper;
        this.now = now;
        this.appVersion = appVersion;
        this.log = log;
    }

    public static ProactiveRatingDecider create(
            final ProactiveInfoUpdater.CollectedInfo collectedInfo,
            final Date now,
            final String appVersion) {

        return new ProactiveRatingDecider(
                new ProactiveRatingHelper(collectedInfo),
                now,
                appVersion,
                Logger.NORMAL_LOG);
    }

    public boolean hasReasonToAskForRating() {
        // All three checks run before combining, so every flag is logged even when an earlier one
        // is true.
        final boolean fallback = helper.neverSeenDialogAndFallbackIsTriggered(now);
        final boolean shared =  helper.recentlyShared(now);
        final boolean savings = helper.seenGoodSavings();

        final boolean result = fallback || shared || savings;

        log.ifmt("fallback=%s, shared=%s, savings=%s, result=%s",
                fallback, shared, savings, result);

        return result;
    }

    public boolean shouldBlockRating() {
        final boolean versionRated = helper.alreadyRatedVersion(appVersion);
        final boolean recentlyDecline = helper.recentlyDeclinedToRate(now);
        final boolean recentlyRated = helper.recentlyRated(now);

        final boolean result = versionRated || recentlyDecline || recentlyRated;

        log.ifmt("versionRated=%s, recentlyDecline=%s, recentlyRated=%s, result=%s",
                versionRated, recentlyDecline, recentlyRated, result);

        return result;
    }

    public boolean finalDecision() {
        // Short-circuits: when no reason exists, shouldBlockRating is never evaluated and its log
        // line does not appear.
        final boolean result = hasReasonToAskForRating() && !shouldBlockRating();
        log.ifmt("result=%s", result);

        return result;
    }
}
