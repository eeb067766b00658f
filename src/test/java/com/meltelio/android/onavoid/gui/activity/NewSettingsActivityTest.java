/*
 * Opens NewSettingsActivity under Robolectric and works it the way a user would. click taps a
 * preference's row, found by identity in the list adapter, and press taps a dialog button; both
 * idle the main looper afterwards. setUp registers FakeCacheService as the binder for
 * LocalVpnService, so cache sizes, size changes and clears can be read from its fields. Tests that
 * need the network start a local BackEndServer, point SystemRepository's URL at it and stop it in
 * finally. The internal-section tests rely on this build showing that section.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.RemoteException;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.meltelio.android.common.AppConsts;
import com.meltelio.android.common.VersionInfo;
import com.meltelio.android.common.gui.OpenSourceLicensesActivity;
import com.meltelio.android.common.service.PingIntentService;
import com.meltelio.android.common.service.TableSyncSchedulerService;
import com.meltelio.android.common.service.experiment.ExperimentIntentServiceBase;
import com.meltelio.android.common.ui.ListSelectionDialog;
import com.meltelio.android.common.utils.SizeFormatter;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.service.ExtendPingIntentService;
import com.meltelio.android.onavoid.service.ExtendTableSyncSchedulerService;
import com.meltelio.android.onavoid.service.ICacheService;
import com.meltelio.android.onavoid.service.experiment.ExtendExperimentIntentService;
import com.meltelio.android.onavoid.service.proxy.cache.DiskLruHttpCache;
import com.meltelio.android.onavoid.service.vpn.LocalVpnService;
import com.meltelio.android.onavoid.storage.database.AppSavingsTable;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;
import com.meltelio.android.onavoid.utils.InternalSettingsUtils;
import com.meltelio.stubs.server.BackEndServer;

import org.junit.Before;
import org.robolectric.shadows.ShadowActivity;
import com.meltelio.android.common.storage.CommonSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen as the user works it: preferences are clicked through the screen's list,
 * dialogs through their buttons. The cache service it binds to is a recording binder registered
 * for LocalVpnService's intent.
 */
@RunWith(RobolectricTestRunner.class)
public class NewSettingsActivityTest {
    /**
     * One mebibyte, 1048576 bytes. Cache sizes typed in MB are multiplied by it.
     */
    private static final long MB = 1024L * 1024L;

    private Application app;
    private SystemRepository repository;
    private FakeCacheService cacheService;

    /** The cache service's remote interface, recording what the screen asks of it. */
    static class FakeCacheService extends ICacheService.Stub {
        /**
         * The starting values produce the label "100.0 MB (30.0 MB used)" checked by several
         * tests.
         */
        long maxBytes = 100 * MB;
        long actualBytes = 30 * MB;
        int clears;
        boolean failClear;

        @Override public long getActualSizeInBytes() { return actualBytes; }
        @Override public long getMaxSizeInBytes() { return maxBytes; }
        @Override public void setMaxCacheSizeBytes(long bytes) { maxBytes = bytes; }
        /**
         * A clear zeroes actualBytes, so the label afterwards reads "0 Bytes used". With failClear
         * set, it throws RemoteException before counting and leaves both fields unchanged.
         */
        @Override public boolean clearCache() throws RemoteException {
            if (failClear) throw new RemoteException("service gone");
            clears++;
            actualBytes = 0;
            return true;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        repository = SystemRepository.getInstance();
        cacheService = new FakeCacheService();
        // Any bind to LocalVpnService receives cacheService. Because an AIDL Stub answers
        // queryLocalInterface with itself, asInterface hands the activity this same object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LocalVpnService.class),
                new ComponentName(app, LocalVpnService.class), cacheService);
        // The clear-cache task runs inline, its result is posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private NewSettingsActivity open() {
        NewSettingsActivity activity = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        // The idle lets the service connection and anything posted during resume, such as the
        // cache label, finish before a test reads.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The preference's row in the screen's list, or -1. */
    private static int row(NewSettingsActivity activity, String key) {
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compared by reference with findPreference(key). A key that is not in the list, such
            // as one removed from the screen, yields -1.
            if (adapter.getItem(i) == activity.findPreference(key)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the preference's row. */
    private static void click(NewSettingsActivity activity, String key) {
        int row = row(activity, key);
        assertTrue("shown: " + key, row >= 0);
        // A null view still reaches the list's item-click listener, which is how preference
        // screens dispatch clicks. The row serves as both position and id.
        activity.getListView().performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
    }

    private static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search that returns the first SeekBar under the view, or null if there is none.
     * The loop condition stops the search once one is found.
     */
    private static SeekBar seekBar(View view) {
        SeekBar found = view instanceof SeekBar ? (SeekBar) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = seekBar(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /** Moves the image quality slider to the level and confirms. */
    private static void chooseImageQuality(NewSettingsActivity activity, int level) {
        click(activity, "image_quality");
        Dialog picker = ShadowDialog.getLatestDialog();
        // The slider sits somewhere inside the dialog's decor view. Its progress is the chosen
        // quality level.
        seekBar(picker.getWindow().getDecorView()).setProgress(level);
        press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void everyPreferenceShowsWithItsCurrentValues() {
        // Set before opening, so the switch's starting state comes from the repository.
        repository.setShouldAutoDetectRoaming(false);
        NewSettingsActivity activity = open();

        // The max-cache-size key comes from a string resource; every other key is a literal.
        String[] keys = {"app_version", "total_data_saved", "rate_us", "notify_when_savings_are_off",
                "image_quality", "extended_cache", activity.getString(R.string.setting_max_cache_size),
                "clear_cache", "roaming_detection", "roaming_stats", "contact_support", "read_faq",
                "oss_licenses", "legal_tos", "legal_pp", "legal_opt_out_of_research"};
        for (String key : keys) {
            assertTrue("shown: " + key, row(activity, key) >= 0);
        }
        // This is the internal build: its section shows, and the version says so.
        assertTrue(row(activity, "sync_now") >= 0);
        // The " internal" suffix on the version summary is what marks this build.
        assertEquals(VersionInfo.instance().getAboutVersion() + " internal", activity.findPreference("app_version").getSummary());
        assertFalse(((TwoStatePreference) activity.findPreference("roaming_detection")).isChecked());
        // Savings notifications start on by default.
        assertTrue(((TwoStatePreference) activity.findPreference("notify_when_savings_are_off")).isChecked());
        // On resume the cache label is read from the bound cache service.
        assertEquals("100.0 MB (30.0 MB used)",
                activity.findPreference(activity.getString(R.string.setting_max_cache_size)).getSummary().toString());
    }

    @Test
    public void switchesStoreTheirValues() {
        NewSettingsActivity activity = open();
        // The current opt-out value is read first, so the check works whichever way it starts.
        boolean optedOut = activity.commonSettings.optOutOfResearch().get();

        // Each tap flips a switch. The three roaming and cache switches start on, so each stored
        // value ends up false.
        click(activity, "roaming_detection");
        click(activity, "roaming_stats");
        click(activity, "extended_cache");
        click(activity, "legal_opt_out_of_research");

        assertFalse(repository.getShouldAutoDetectRoaming());
        assertFalse(repository.getShouldShowRoamingStats());
        assertFalse(repository.shouldExtendLocalCache());
        assertEquals(!optedOut, activity.commonSettings.optOutOfResearch().get());

        // The stored values are what a new screen starts from.
        NewSettingsActivity reopened = open();
        assertFalse(((TwoStatePreference) reopened.findPreference("extended_cache")).isChecked());
        assertEquals(!optedOut, ((TwoStatePreference) reopened.findPreference("legal_opt_out_of_research")).isChecked());
    }

    @Test
    public void turningSavingsNotificationOffAsksFirst() {
        NewSettingsActivity activity = open();
        TwoStatePreference notify = (TwoStatePreference) activity.findPreference("notify_when_savings_are_off");

        click(activity, "notify_when_savings_are_off");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(dialog).getTitle().toString());
        // Nothing changes in the repository while the dialog waits for an answer.
        assertTrue("nothing stored before the answer", repository.shouldNotifyWhenSavingsAreOff());

        // Backing out keeps the notification and puts the switch back on.
        dialog.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(notify.isChecked());
        assertTrue(repository.shouldNotifyWhenSavingsAreOff());

        click(activity, "notify_when_savings_are_off");
        // The negative button is the one that agrees to turn the notification off, as the
        // assertions show.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(notify.isChecked());
        assertFalse(repository.shouldNotifyWhenSavingsAreOff());

        // Turning it back on needs no confirmation.
        Dialog asked = ShadowDialog.getLatestDialog();
        click(activity, "notify_when_savings_are_off");
        assertSame(asked, ShadowDialog.getLatestDialog());
        assertTrue(repository.shouldNotifyWhenSavingsAreOff());
    }

    @Test
    public void maxCacheSizeGoesThroughCacheHelper() {
        // Registers block counts for the cache directory, so StatFs queries on that path return
        // figures under Robolectric.
        ShadowStatFs.registerStats(DiskLruHttpCache.getDiskCacheDirectory(app), 1000000, 500000, 500000);
        NewSettingsActivity activity = open();
        String key = activity.getString(R.string.setting_max_cache_size);
        EditTextPreference pref = (EditTextPreference) activity.findPreference(key);

        click(activity, key);
        // The text is in MB. 250 becomes 250 * MB bytes in the service and 250 in the repository,
        // and the value is marked as set by the user.
        pref.getEditText().setText("250");
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(250 * MB, cacheService.maxBytes);
        assertEquals(250, repository.getMaxCacheSizeMb());
        assertTrue(repository.getMaxCacheSizeSetByUser());
        assertEquals("250.0 MB (30.0 MB used)", pref.getSummary().toString());

        // Text that is not a positive whole number is refused with a toast.
        for (String bad : new String[]{"0", "abc"}) {
            click(activity, key);
            pref.getEditText().setText(bad);
            press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals("Invalid cache size, try again", ShadowToast.getTextOfLatestToast());
            assertEquals(250 * MB, cacheService.maxBytes);
            assertEquals(250, repository.getMaxCacheSizeMb());
        }
    }

    @Test
    public void clearCacheGoesThroughTheCacheService() {
        NewSettingsActivity activity = open();

        click(activity, "clear_cache");
        // This second idle delivers the result that the inline task posted to the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals(1, cacheService.clears);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cache cleared", shadowOf(result).getTitle().toString());
        // The message reports the 30 MB in use before the clear, while the label now reads the
        // service's zeroed size.
        assertEquals("Cleared 30.0 MB", shadowOf(result).getMessage().toString());
        assertEquals("100.0 MB (0 Bytes used)",
                activity.findPreference(activity.getString(R.string.setting_max_cache_size)).getSummary().toString());

        // A failing service is reported, not thrown.
        cacheService.failClear = true;
        click(activity, "clear_cache");
        ShadowLooper.idleMainLooper();
        // The failure shows a dialog titled "Clear cache" rather than the "Cache cleared" result.
        assertEquals("Clear cache", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void imageQualityGoesToTheServerThroughImageLevelChanger() throws Exception {
        BackEndServer server = new BackEndServer().start(0);
        try {
            repository.setWebApiUrl(server.getBaseUrl());
            NewSettingsActivity activity = open();
            Preference quality = activity.findPreference("image_quality");
            // The server records image levels by public id, so the test reads the level back with
            // this id.
            String pid = activity.commonSettings.identity().get().publicId;

            // Level 2 is the one whose summary reads "High".
            chooseImageQuality(activity, 2);

            // The request runs off the main thread. Polling up to 500 times at 10 ms gives it
            // about 5 s, idling the main looper so the posted result can update the summary.
            for (int i = 0; i < 500 && !"High".equals(String.valueOf(quality.getSummary())); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(Integer.valueOf(2), server.getImageLevel(pid));
            assertEquals("High", quality.getSummary().toString());

            // When the server can't be reached the summary keeps the old level.
            server.stop();
            chooseImageQuality(activity, 0);
            // Taken right after confirming, the latest dialog is the progress dialog for the
            // request.
            Dialog progress = ShadowDialog.getLatestDialog();
            for (int i = 0; i < 500 && progress.isShowing(); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertFalse(progress.isShowing());
            assertEquals("High", quality.getSummary().toString());
        } finally {
            // Runs even if an assertion fails, so the server never outlives the test. On the
            // normal path stop is called a second time.
            server.stop();
        }
    }

    @Test
    public void contactSupportOpensAnEmailWithFriendlyNameAndVersion() {
        NewSettingsActivity activity = open();
        // Set after opening, so the subject is built at click time from the stored friendly name.
        activity.commonSettings.friendlyName().set("abc123");

        click(activity, "contact_support");
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        assertEquals("support@vendor.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject joins the friendly name with the simple version, not the about version shown
        // in the list.
        assertEquals("Support request from abc123 (version " + VersionInfo.instance().getSimpleVersion() + ")",
                email.getStringExtra(Intent.EXTRA_SUBJECT));

        // Without an email app the user is told so instead of the screen crashing.
        shadowOf(app).checkActivities(true);
        click(activity, "contact_support");
        assertEquals("Contact Support", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void rateUsFaqLicencesTermsAndPrivacyOpen() {
        NewSettingsActivity activity = open();

        click(activity, "rate_us");
        // The store link is built from the app's package name.
        assertEquals("market://details?id=" + AppConsts.getInstance().getAppPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());

        click(activity, "read_faq");
        assertEquals(AppConsts.getInstance().getHelpFaqUrl(), shadowOf(activity).getNextStartedActivity().getDataString());

        click(activity, "oss_licenses");
        assertEquals(OpenSourceLicensesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(activity, "legal_tos");
        Intent tos = shadowOf(activity).getNextStartedActivity();
        click(activity, "legal_pp");
        Intent pp = shadowOf(activity).getNextStartedActivity();
        // Read-only terms: tab 1 is the terms of service, tab 0 the privacy policy.
        assertEquals(TermsOfServiceActivity.class.getName(), tos.getComponent().getClassName());
        // Both legal entries open the terms screen without its continue button. They differ only
        // in the start tab.
        assertTrue(tos.getBooleanExtra("ExtraTermsHideContinue", false) && pp.getBooleanExtra("ExtraTermsHideContinue", false));
        assertEquals(1, tos.getIntExtra("ExtraTermsStartTab", -1));
        assertEquals(0, pp.getIntExtra("ExtraTermsStartTab", -1));
    }

    // ---- The internal section, which this internal build's screen shows.

    @Test
    public void internalWebApiUrlIsChosenInListSelectionDialogAndStored() {
        NewSettingsActivity settings = open();
        // The history is read first because its most recent entry is what the picker prefills.
        String[] history = repository.getWebApiUrlOrderedHistory();
        click(settings, "change_webapi_url");

        // The URL picker is started for result. Its result is handed back by hand below, since
        // Robolectric does not deliver it.
        ShadowActivity.IntentForResult ask = shadowOf(settings).getNextStartedActivityForResult();
        ListSelectionDialog dialog = Robolectric.buildActivity(ListSelectionDialog.class, ask.intent).setup().get();
        EditText field = (EditText) dialog.findViewById(com.meltelio.android.common.R.id.list_selection_dialog_last_selection);
        assertEquals(history[0], field.getText().toString());
        // Leading and trailing spaces and an upper-case scheme: the stored value below is trimmed
        // with a lower-case scheme and moved to the front of the history.
        field.setText("  HTTP://127.0.0.1:8080 ");
        dialog.findViewById(com.meltelio.android.common.R.id.list_selection_dialog_ok).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());

        // Passing the same request code routes the result to the URL handling.
        settings.onActivityResult(ask.requestCode, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        assertEquals("http://127.0.0.1:8080", repository.getWebApiUrl());
        assertEquals("http://127.0.0.1:8080", repository.getWebApiUrlOrderedHistory()[0]);

        // A cancelled or empty selection leaves the URL alone.
        settings.onActivityResult(ask.requestCode, Activity.RESULT_CANCELED, null);
        settings.onActivityResult(ask.requestCode, Activity.RESULT_OK, new Intent().putExtra("ResultExtraSelection", ""));
        assertEquals("http://127.0.0.1:8080", repository.getWebApiUrl());
    }

    @Test
    public void internalSyncPingAndExperimentsNowRequestTheirServices() throws Exception {
        NewSettingsActivity settings = open();
        // Clearing first means the three services the clicks start are popped next, in click
        // order.
        shadowOf(app).clearStartedServices();
        click(settings, "sync_now");
        click(settings, "ping_now");
        click(settings, "get_experiments_now");

        assertEquals(ExtendTableSyncSchedulerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent ping = shadowOf(app).getNextStartedService();
        assertEquals(ExtendPingIntentService.class.getName(), ping.getComponent().getClassName());
        assertTrue("a ping now skips the interval check", ping.getBooleanExtra("forceSync", false));

        // The experiments request reaches the server saying the user asked.
        BackEndServer server = new BackEndServer().start(0);
        try {
            repository.setWebApiUrl(server.getBaseUrl());
            // Runs the started experiments intent on the test thread through handleIntent, so the
            // request has reached the server when it returns.
            Robolectric.buildIntentService(ExtendExperimentIntentService.class, shadowOf(app).getNextStartedService())
                    .create().handleIntent();
            assertEquals("user_action", server.getExperimentRequests().get(0).trigger);
        } finally {
            server.stop();
        }
    }

    @Test
    public void internalFakeSavingsLandInTheTablesAndPidShows() {
        NewSettingsActivity settings = open();
        click(settings, "add_fake_savings_large_amount");
        // 90 days of four apps' savings.
        long perDay = (400000 - 300410) + (30000 - 25022) + (5000 - 2567) + (10000 - 9456);
        assertEquals(new SizeFormatter(app.getResources()).legacyFormat(90 * perDay),
                open().findPreference("total_data_saved").getSummary().toString());

        click(settings, "show_pid");
        // The dialog's message is exactly the identity's public id, with nothing around it.
        String shown = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertEquals(CommonSettings.getInstance().identity().get().publicId, shown);
    }
}
