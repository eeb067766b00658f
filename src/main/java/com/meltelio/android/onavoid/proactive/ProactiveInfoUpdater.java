/*
 * Defines the contract for recording feedback-related user signals and reading them back as one
 * snapshot. Callers report events through the mark methods, and getCollectedInfo returns an
 * immutable CollectedInfo that rating logic reads. clearCollectedTriggers resets part of the
 * stored signals. UserAction gives each prompt outcome a fixed integer code.
 */
package com.meltelio.android.onavoid.proactive;

import java.util.Date;

public interface ProactiveInfoUpdater {
    public static enum UserAction {
        RATED(1),
        NO_THANKS(2);

        /**
         * Explicit code starting at 1, separate from the built-in Enum ordinal() which would give
         * 0 for RATED.
         */
        public final int ordinal;

        private UserAction(final int ordinal) {
            this.ordinal = ordinal;
        }

        /**
         * Linear search over the constants; any unknown code, such as 0 or 3, returns null rather
         * than throwing.
         */
        public static UserAction fromOrdinal(final int ordinal) {
            for (final UserAction action : values()) {
                if (action.ordinal == ordinal) {
                    return action;
                }
            }

            return null;
        }
    }

    /**
     * Value holder built once through the constructor; no setters exist. In the shared-preferences
     * implementation a null Date means the event never happened, and the ratio and byte count
     * default to zero.
     */
    public static class CollectedInfo {
        private final Date mInstallTime;
        private final boolean mHasFeedbackEverBeenShown;
        private final String mLastRatedAppVersion;
        private final Date mLastDialogShowTime;
        private final Date mLastShareTime;
        private final Date mLastRateTime;
        private final Date mLastDeclineTime;
        private final float mBestAppSavingsRatio;
        private final long mMostBytesSaved;

        public Date installTime() {
            return mInstallTime;
        }

        public boolean hasFeedbackEverBeenShown() {
            return mHasFeedbackEverBeenShown;
        }

        public String lastRatedAppVersion() {
            return mLastRatedAppVersion;
        }

        public Date lastDialogShowTime() {
            return mLastDialogShowTime;
        }

        public Date lastShareTime() {
            return mLastShareTime;
        }

        public Date lastRateTime() {
            return mLastRateTime;
        }

        public Date lastDeclineTime() {
            return mLastDeclineTime;
        }

        public float bestAppSavingsRatio() {
            return mBestAppSavingsRatio;
        }

        public long mostBytesSaved() {
            return mMostBytesSaved;
        }

        public CollectedInfo(
                final Date installTime,
                final boolean hasFeedbackEverBeenShown,
                final String lastRatedAppVersion,
                final Date lastDialogShowTime,
                final Date lastShareTime,
                final Date lastRateTime,
                final Date lastDeclineTime,
                final float bestAppSavingsRatio,
                final long mostBytesSaved) {

            this.mInstallTime = installTime;
            this.mHasFeedbackEverBeenShown = hasFeedbackEverBeenShown;
            this.mLastRatedAppVersion = lastRatedAppVersion;
            this.mLastDialogShowTime = lastDialogShowTime;
            this.mLastShareTime = lastShareTime;
            this.mLastRateTime = lastRateTime;
            this.mLastDeclineTime = lastDeclineTime;
            this.mBestAppSavingsRatio = bestAppSavingsRatio;
            this.mMostBytesSaved = mostBytesSaved;
        }

    }

    CollectedInfo getCollectedInfo();


    /**
     * Resets only the positive triggers; rate, decline and dialog-shown records are kept.
     */
    void clearCollectedTriggers();


    void markFeedbackShown();

    void markLastShareTime();

    void markAppSavingsRatio(float ratio);

    void markSavedBytes(long bytes);

    /**
     * Records the outcome the user picked on the prompt.
     */
    void markUserAction(UserAction action);

}
