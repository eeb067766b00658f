package com.meltelio.android.onavoid.proactive;

import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * When to ask for a rating: a reason (a month since install without a prompt, a share within the
 * last minute, good savings) and nothing blocking it (this version rated, a rating within three
 * days, a decline within two weeks).
 */
@RunWith(RobolectricTestRunner.class)
public class ProactiveRatingDeciderTest {
    private static final Date NOW = new Date(1700000000000L);
    private static final String VERSION = "2.1";
    private static final long DAY = DateUtils.DAY_IN_MILLIS;

    private static Date ago(long ms) {
        return new Date(NOW.getTime() - ms);
    }

    /** Installed a day ago, never prompted, no triggers: no reason and no block. */
    private static class Info {
        Date installTime = ago(DAY);
        boolean shown;
        String ratedVersion;
        Date shareTime, rateTime, declineTime;
        float ratio;
        long bytes;

        ProactiveRatingDecider decider() {
            return ProactiveRatingDecider.create(new ProactiveInfoUpdater.CollectedInfo(installTime, shown,
                    ratedVersion, shown ? ago(DAY) : null, shareTime, rateTime, declineTime, ratio, bytes), NOW, VERSION);
        }
    }

    @Test
    public void reasonsToAsk() {
        Info info = new Info();
        assertFalse(info.decider().finalDecision());

        // Fallback: more than 30 days since install, and never prompted.
        info.installTime = ago(30 * DAY);
        assertFalse(info.decider().hasReasonToAskForRating());
        info.installTime = ago(30 * DAY + 1);
        assertTrue(info.decider().finalDecision());
        info.shown = true;
        assertFalse(info.decider().hasReasonToAskForRating());

        // A share within the last minute, inclusive.
        info.shareTime = ago(60 * 1000);
        assertTrue(info.decider().hasReasonToAskForRating());
        info.shareTime = ago(60 * 1000 + 1);
        assertFalse(info.decider().hasReasonToAskForRating());

        // An app saving 40% or more, or 5 MiB saved, inclusive.
        info.ratio = 0.4f;
        assertTrue(info.decider().hasReasonToAskForRating());
        info.ratio = 0.39f;
        assertFalse(info.decider().hasReasonToAskForRating());
        info.bytes = 5 * 1024 * 1024;
        assertTrue(info.decider().hasReasonToAskForRating());
        info.bytes = 5 * 1024 * 1024 - 1;
        assertFalse(info.decider().hasReasonToAskForRating());
    }

    @Test
    public void blocksOverrideAReason() {
        Info info = new Info();
        info.shareTime = ago(1000);
        assertTrue(info.decider().finalDecision());

        // This version already rated blocks; an older one does not.
        info.ratedVersion = VERSION;
        assertFalse(info.decider().finalDecision());
        info.ratedVersion = "2.0";
        assertTrue(info.decider().finalDecision());

        // Any rating within three days, inclusive.
        info.rateTime = ago(3 * DAY);
        assertFalse(info.decider().finalDecision());
        info.rateTime = ago(3 * DAY + 1);
        assertTrue(info.decider().finalDecision());

        // A decline within two weeks, inclusive.
        info.declineTime = ago(14 * DAY);
        assertFalse(info.decider().finalDecision());
        info.declineTime = ago(14 * DAY + 1);
        assertTrue(info.decider().finalDecision());
    }
}
