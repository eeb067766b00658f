/*
 * Exercises RateUsDialog against the real ProactiveInfoUpdaterSharedPreferences. setUp resets the
 * cached preferences, builds a plain activity and dates the install one day back. Each test then
 * sets triggers such as the last share time or the most saved bytes. It checks whether a dialog
 * appears, what its buttons start, and what a fresh dialog's decider concludes afterwards.
 * showIfAppropriate returns null when no dialog was shown.
 */
package com.meltelio.android.onavoid.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.format.DateUtils;

import com.meltelio.android.common.AppConsts;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.proactive.ProactiveInfoUpdaterSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rating prompt as the app shows it (RateUsDialog.create(...).showDialogIfAppropriate()):
 * asked only when the stored triggers call for it, it opens the store page, and the answer blocks
 * the next prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class RateUsDialogTest {
    private Activity activity;
    private ProactiveInfoUpdaterSharedPreferences prefs;

    @Before
    public void setUp() {
        // The preferences file is cached process-wide: drop one opened by an earlier test's application.
        ReflectionHelpers.setStaticField(ProactiveInfoUpdaterSharedPreferences.class, "mPrefs", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = ProactiveInfoUpdaterSharedPreferences.create(activity);
        prefs.setInstallTime(new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS));
    }

    /**
     * Idling the main looper lets a dialog posted there appear before the latest AlertDialog is
     * read.
     */
    private AlertDialog showIfAppropriate() {
        RateUsDialog.create(activity).showDialogIfAppropriate();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds the store URL as the prefix string resource followed by the package name from
     * AppConsts. It serves for both the store-app URL and the web URL.
     */
    private String storeUrl(int prefix) {
        return activity.getString(prefix) + AppConsts.getInstance().getAppPackageName();
    }

    @Test
    public void askedAfterAShareOpensTheStoreAndIsNotAskedAgain() {
        // With only the install time set there is no trigger, so no dialog is shown.
        assertNull("no reason yet", showIfAppropriate());

        prefs.markLastShareTime();
        AlertDialog dialog = showIfAppropriate();
        assertEquals(activity.getString(R.string.rate_us_dialog_message_first_time),
                shadowOf(dialog).getMessage().toString());
        // The positive button starts ACTION_VIEW on the store-app URL.
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(storeUrl(R.string.google_play_url), store.getDataString());

        // Even with a new share after rating, finalDecision stays false.
        prefs.markLastShareTime();
        assertFalse(RateUsDialog.create(activity).getDeciderForTesting().finalDecision());
    }

    @Test
    public void noThanksBlocksTheNextPromptAndClearsTheTriggers() {
        prefs.markLastShareTime();
        // 10 * 1024 * 1024 = 10485760 bytes.
        prefs.setMostSavedBytes(10 * 1024 * 1024);
        press(showIfAppropriate(), DialogInterface.BUTTON_NEGATIVE);

        // The negative button starts nothing. It resets the last share time to null and the most
        // saved bytes to 0, and marks feedback as shown.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(prefs.getCollectedInfo().lastShareTime());
        assertEquals(0L, prefs.getCollectedInfo().mostBytesSaved());
        assertTrue(prefs.getCollectedInfo().hasFeedbackEverBeenShown());
        prefs.markLastShareTime();
        // A new share again gives a reason to ask, but finalDecision stays false.
        assertTrue(RateUsDialog.create(activity).getDeciderForTesting().hasReasonToAskForRating());
        assertFalse(RateUsDialog.create(activity).getDeciderForTesting().finalDecision());
    }

    @Test
    public void withoutAStoreAppTheWebStorePageOpens() {
        String web = storeUrl(R.string.google_play_web_url);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        // Only the web URL resolves, to a browser activity. With checkActivities(true),
        // Robolectric's startActivity throws when no activity resolves an intent, so only a
        // resolvable intent can be started.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(activity.getApplication()).checkActivities(true);

        RateUsDialog.create(activity).launchGooglePlayReviewWithoutDialog();

        // Only the web store URL has a resolving activity, and it is the one started.
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
