/*
 * Exercises the overview screen under Robolectric against rows written to the app savings table
 * and packages installed through the shadow package manager. addSavings seeds a fixed data set two
 * seconds in the past. The activity is then built and the main looper idled so queued work
 * settles, and the helpers walk the fragment's view tree to read texts by id. VPN approval is
 * steered through ShadowVpnService.setPrepareResult: a null result counts as approved, while the
 * default consent intent brings the reconnect header or the no-savings button. The chosen period
 * is read back from the shared settings.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.storage.database.AppSavingsTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The overview with and without savings, its period toggle and the reconnect header.
 */
@RunWith(RobolectricTestRunner.class)
public class OverviewActivityTest {
    /**
     * Savings amounts are stored in bytes, so the rows below are written in multiples of this.
     */
    private static final long MB = 1024 * 1024;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withSavingsTheListShowsTheInstalledAppsOfThePeriodWithTheirBytesAndBars() {
        // Must come before the build, so the first render already sees the VPN as approved.
        ShadowVpnService.setPrepareResult(null);
        addSavings();
        OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        // Lets queued main-thread work run before any view is read.
        ShadowLooper.idleMainLooper();
        View list = overviewFragment(overview).getView();

        assertNull("approved: no reconnect header", list.findViewById(R.id.overview_top_layout_vpn_reconnect));
        // Largest saving first; the uninstalled app and the one that saved 1 KB are left out.
        assertEquals(Arrays.asList("Photos", "Mail"), texts(list, R.id.overview_list_item_app_name));
        assertEquals(Arrays.asList("3 MB", "1 MB"), texts(list, R.id.overview_list_item_app_saved));
        // The header counts every row of the period (3 MB + 1 KB used, 10 MB + 1 KB saved), rounding up.
        assertEquals("4 MB used", texts(list, R.id.overview_list_header_amount_used_text).get(0));
        assertEquals("11 MB saved", texts(list, R.id.overview_list_header_amount_saved_text).get(0));

        // Photos saved 3 of 4 MB: three quarters of the bars are the saved bar.
        View photos = all(list, R.id.overview_list_item_app_saving_bars_container).get(0);
        int width = photos.getWidth();
        assertTrue(width > 0);
        int halfGap = (int) app.getResources().getDimension(R.dimen.overview_half_distance_between_bars);
        // The saved bar gets ceil(0.75 × width) and each bar gives up half the gap. For example,
        // with a width of 400 and a half gap of 4, the saved bar is 300 − 4 = 296 and the used bar
        // is 400 − 300 − 4 = 96.
        int saved = (int) Math.ceil(width * 0.75);
        assertEquals(saved - halfGap, photos.findViewById(R.id.overview_list_item_app_saving_saved_bar).getLayoutParams().width);
        assertEquals(width - saved - halfGap, photos.findViewById(R.id.overview_list_item_app_saving_used_bar).getLayoutParams().width);

        // Tapping a row shows what the app used instead.
        ((View) photos.getParent().getParent()).performClick();
        // Photos used 1 MB of its 4 MB, so the first row's amount flips from 3 MB to 1 MB.
        assertEquals("1 MB", texts(list, R.id.overview_list_item_app_saved).get(0));
    }

    @Test
    public void thePeriodToggleSwitchesBetweenMonthlyAndWeeklyAndIsRemembered() {
        addSavings();
        OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The action bar's custom view is the period toggle, and a click on it flips the period.
        View bar = overview.getActionBar().getCustomView();
        TextView barText = (TextView) bar.findViewById(R.id.action_bar_text);
        assertEquals("Monthly", barText.getText().toString());
        View list = overviewFragment(overview).getView();
        // Index 0 asks for the current period's header, built with the same method the screen
        // uses.
        assertEquals(CyclePeriod.Monthly.getPeriodHeader(0, app) + " savings", texts(list, R.id.overview_list_header_period).get(0));

        bar.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Weekly", barText.getText().toString());
        // The setting holds the enum's ordinal, so the stored value follows CyclePeriod's
        // declaration order.
        assertEquals(CyclePeriod.Weekly.ordinal(), (int) ScreensTestSupport.settings().overviewDisplayPeriod().get());
        assertEquals(CyclePeriod.Weekly.getPeriodHeader(0, app) + " savings", texts(list, R.id.overview_list_header_period).get(0));
        assertEquals(Arrays.asList("Photos", "Mail"), texts(list, R.id.overview_list_item_app_name));

        // A new overview opens on the week.
        OverviewActivity again = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        assertEquals("Weekly", ((TextView) again.getActionBar().getCustomView().findViewById(R.id.action_bar_text)).getText().toString());

        // Clicks the first overview's bar again; the label and the setting change without idling
        // the looper.
        bar.performClick();
        assertEquals("Monthly", barText.getText().toString());
        assertEquals(CyclePeriod.Monthly.ordinal(), (int) ScreensTestSupport.settings().overviewDisplayPeriod().get());
    }

    @Test
    public void notApprovedTheOverviewShowsTheReconnectHeaderUntilTheVpnIsApproved() {
        addSavings();
        // The controller is kept so the activity can be paused and resumed after the approval
        // state changes.
        ActivityController<OverviewActivity> controller = Robolectric.buildActivity(OverviewActivity.class).setup();
        OverviewActivity overview = controller.get();
        ShadowLooper.idleMainLooper();
        View view = overviewFragment(overview).getView();

        // Robolectric's default prepare result is a consent intent, so the VPN counts as not
        // approved here.
        assertNotNull(view.findViewById(R.id.overview_top_layout_vpn_reconnect));
        assertEquals(overview.getString(R.string.overview_vpn_not_approved_header),
                ((TextView) view.findViewById(R.id.overview_no_savings_header)).getText().toString());
        // While the VPN is not approved, the savings list is dimmed to half opacity.
        assertEquals(0.5f, view.findViewById(R.id.cycle_list_view).getAlpha(), 0f);
        view.findViewById(R.id.overview_no_savings_button).performClick();
        Intent preVpn = shadowOf(overview).getNextStartedActivity();
        assertEquals(PreVpnActivity.class.getName(), preVpn.getComponent().getClassName());
        // These extras ask the pre-VPN screen to request consent at once and name which screen
        // asked; the no-savings screen sends its own initiator value.
        assertTrue(preVpn.getBooleanExtra("ExtraConfirmImmediately", false));
        assertEquals("overview_savings", preVpn.getStringExtra("ExtraInitiatedBy"));

        // Back from the approval, the header goes and the list is bright again.
        ShadowVpnService.setPrepareResult(null);
        // Approval is checked again on resume, which drops the header and restores full opacity.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        view = overviewFragment(overview).getView();
        assertNull(view.findViewById(R.id.overview_top_layout_vpn_reconnect));
        assertEquals(1f, view.findViewById(R.id.cycle_list_view).getAlpha(), 0f);
    }

    @Test
    public void withoutSavingsTheNoSavingsScreenShowsUntilASyncBringsSome() {
        // No rows are written, so the no-savings fragment holds the tag.
        OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment shown = overview.getSupportFragmentManager().findFragmentByTag("overview_fragment");
        assertTrue(shown instanceof OverviewNoSavingsFragment);
        // Not approved: its button asks for the VPN.
        shown.getView().findViewById(R.id.overview_no_savings_button).performClick();
        assertEquals("overview_no_savings", shadowOf(overview).getNextStartedActivity().getStringExtra("ExtraInitiatedBy"));

        // Rows written now stay hidden until a sync result broadcast makes the screen reload.
        addSavings();
        // A failed sync changes nothing; a successful one brings the savings in.
        app.sendBroadcast(new Intent("ForceSyncResult").putExtra("ForceSyncResultExtra", false));
        ShadowLooper.idleMainLooper();
        assertTrue(overview.getSupportFragmentManager().findFragmentByTag("overview_fragment") instanceof OverviewNoSavingsFragment);
        app.sendBroadcast(new Intent("ForceSyncResult").putExtra("ForceSyncResultExtra", true));
        ShadowLooper.idleMainLooper();
        assertTrue(overview.getSupportFragmentManager().findFragmentByTag("overview_fragment") instanceof OverviewFragment);
    }

    /**
     * Photos saved 3 of 4 MB, Mail 1 of 3 MB, an uninstalled app 6 MB and Notes 1 KB, just now.
     */
    private void addSavings() {
        // Rows stamped 2 s ago must fall in today's week and month.
        long sinceMidnight = System.currentTimeMillis() - new DateTime().withTimeAtStartOfDay().getMillis();
        // Less than 3 s after midnight, this waits until 3 s have passed, so a timestamp 2 s back
        // still lands in today. For example, at 1.2 s after midnight it sleeps 1.8 s.
        if (sinceMidnight < 3000) {
            SystemClock.sleep(3000 - sinceMidnight);
        }
        install("com.example.photos", "Photos");
        install("com.example.mail", "Mail");
        install("com.example.notes", "Notes");
        AppSavingsTable table = AppSavingsTable.create(app);
        Date now = new Date(System.currentTimeMillis() - 2000);
        // The fifth argument is the total and the sixth is what was used, so the saving is their
        // difference: 4 MB − 1 MB = 3 MB here.
        table.addAppSavingsEntry(0, 0, now, "com.example.photos", 4 * MB, MB);
        table.addAppSavingsEntry(0, 0, now, "com.example.mail", 3 * MB, 2 * MB);
        // No package is installed for this one, so its 6 MB counts in the header's saved total but
        // gets no row.
        table.addAppSavingsEntry(0, 0, now, "com.example.gone", 6 * MB, 0);
        // 2048 total with 1024 used saves 1 KB; the list leaves it out, while the header totals
        // still count it.
        table.addAppSavingsEntry(0, 0, now, "com.example.notes", 2048, 1024);
    }

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The package manager returns this as the app's label, which the rows show as the app
        // name.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static Fragment overviewFragment(OverviewActivity overview) {
        // Both overview fragments share this tag, and the instanceof check tells them apart.
        Fragment fragment = overview.getSupportFragmentManager().findFragmentByTag("overview_fragment");
        assertTrue(fragment instanceof OverviewFragment);
        return fragment;
    }

    private static List<String> texts(View root, int id) {
        List<String> result = new ArrayList<String>();
        for (View view : all(root, id)) {
            // Every matching view must be a TextView; any other type throws ClassCastException.
            result.add(((TextView) view).getText().toString());
        }
        return result;
    }

    /**
     * The views with the id under root, in layout order.
     */
    private static List<View> all(View root, int id) {
        List<View> found = new ArrayList<View>();
        // The root is checked before its children, which gives pre-order, that is, layout order.
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Recursion goes as deep as the view tree.
                found.addAll(all(group.getChildAt(i), id));
            }
        }
        return found;
    }
}
