/*
 * Builds and handles the options menu for one activity. The constructor injects eventer,
 * bugReporter and settings through DaggerInjector, then, in internal builds only, registers extra
 * items that each open a fixed activity. addButtons inflates the standard action items, wires the
 * share provider and then appends the extra items, while onOptionsItemSelected sends the standard
 * ids to fixed actions and otherwise runs the Runnable of the extra item with the matching id.
 * Home, refresh, report-problem and share choices are logged as events through eventer.
 */
package com.meltelio.android.onavoid.gui;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ShareActionProvider;

import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.bugreporter.BugReportActivity;
import com.meltelio.android.common.bugreporter.BugReporter;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoics.BuildConfig;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.activity.HardCodedHistoricCycleReportActivity;
import com.meltelio.android.onavoid.gui.activity.HardCodedSampleCycleReportActivity;
import com.meltelio.android.onavoid.gui.activity.LauncherActivity;
import com.meltelio.android.onavoid.gui.activity.NewSettingsActivity;
import com.meltelio.android.onavoid.gui.activity.PreVpnActivity;
import com.meltelio.android.onavoid.proactive.ProactiveInfoUpdaterSharedPreferences;
import com.meltelio.android.onavoid.service.BackgroundService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class OptionsMenuHelper {
    private static class MenuItemParams {
        public final int itemId;
        public final int titleRes;
        public final CharSequence title;
        public final Runnable action;

        public MenuItemParams(int itemId, int titleRes, CharSequence title, Runnable action) {
            this.itemId = itemId;
            this.titleRes = titleRes;
            this.title = title;
            this.action = action;
        }
    }

    /**
     * Next id handed to an extra item: it starts at 1 and grows by one per registration, so the
     * three internal items get ids 1, 2 and 3.
     */
    private int menuItemId = 1;
    /**
     * Extra items in registration order; addButtons adds them to the menu in this order and
     * onOptionsItemSelected scans them for the selected id.
     */
    private final List<MenuItemParams> menuItems = new ArrayList<MenuItemParams>();
    private final Activity activity;

    @Inject Eventer eventer;
    @Inject BugReporter bugReporter;
    @Inject CommonSettings settings;

    public OptionsMenuHelper(Activity activity) {
        this.activity = activity;

        // Must run before the menu is built or used, since addActionItems and
        // onOptionsItemSelected read the injected fields.
        DaggerInjector.inject(this);

        // These items pass -1 as titleRes together with a non-null title, so addButtons always
        // shows the title string.
        if (BuildConfig.INTERNAL) {
            addMenuItem(-1, "Historic Report", HardCodedHistoricCycleReportActivity.class);
            addMenuItem(-1, "Sample Report", HardCodedSampleCycleReportActivity.class);
            addMenuItem(-1, "Pre-VPN Activity", PreVpnActivity.class);
        }
    }

    private void addMenuItem(int titleRes, CharSequence title, Runnable r) {
        // Post-increment gives this item the current counter value and advances the counter for
        // the next one.
        menuItems.add(new MenuItemParams(menuItemId++, titleRes, title, r));
    }

    private Runnable startActivityRunnable(final Class<? extends Activity> targetActivityClass,
                                           final int flags) {
        return new Runnable() {
            public void run() {
                // setFlags replaces any flags on the intent; the only caller passes 0.
                activity.startActivity(new Intent(activity, targetActivityClass).setFlags(flags));
            }
        };
    }

    private void addMenuItem(int titleRes, CharSequence title, Class<? extends Activity> targetActivityClass) {
        addMenuItem(titleRes, title, startActivityRunnable(targetActivityClass, 0));
    }

    private void addActionItems(Menu menu) {
        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.main_activities, menu);

        MenuItem shareItem = menu.findItem(R.id.menu_share);
        ShareActionProvider share = (ShareActionProvider) shareItem.getActionProvider();
        // The share intent is built once, when the menu is created, from the settings at that
        // time.
        share.setShareIntent(new ShareUtils(activity, settings).createIntent());
        share.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                // Records when the user last shared and logs which app's package received the
                // share.
                final ProactiveInfoUpdaterSharedPreferences proactiveSettings = ProactiveInfoUpdaterSharedPreferences.create(activity);
                proactiveSettings.markLastShareTime();
                eventer.addEvent("action_bar_share", ImmutableMap.of(
                    "handling_app", intent.getComponent().getPackageName()));
                return false;
            }
        });
    }

    public void addButtons(final Menu menu) {
        addActionItems(menu);
        for (MenuItemParams params : menuItems) {
            // A non-null title takes precedence over titleRes.
            if (params.title != null) {
                menu.add(0, params.itemId, 0, params.title);
            } else {
                menu.add(0, params.itemId, 0, params.titleRes);
            }
        }
    }

    public void onOptionsItemSelected(MenuItem ev) {
        final int itemId = ev.getItemId();
        Logger.dfmt("itemId=%s", itemId);
        if (itemId == android.R.id.home) {
            // CLEAR_TOP with SINGLE_TOP reuses an existing LauncherActivity in the task and
            // finishes the activities above it, instead of stacking a new instance.
            activity.startActivity(new Intent(activity, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            track("Home");
        } else if (itemId == R.id.menu_refresh) {
            refresh();
            track("Refresh");
        } else if (itemId == R.id.menu_settings) {
            // Unlike the other standard items, opening settings is not tracked.
            activity.startActivity(new Intent(activity, NewSettingsActivity.class));
        } else if (itemId == R.id.menu_report_problem) {
            final Intent intent = BugReportActivity.createIntent(bugReporter, eventer, activity);
            activity.startActivity(intent);
            track("Report a problem");
        } else {
            // Only the first extra item with a matching id runs; an id that matches nothing is
            // ignored.
            for (MenuItemParams menuItem : menuItems) {
                if (menuItem.itemId == itemId) {
                    menuItem.action.run();
                    break;
                }
            }
        }
    }

    private void refresh() {
        BackgroundService.sendIntentToForceSync(activity);
    }

    /**
     * Every tracked selection shares the event name "action_bar_item", with the label under
     * "item".
     */
    private void track(String item) {
        eventer.addEvent("action_bar_item", ImmutableMap.of("item", item));
    }
}
