/*
 * Hosts the app's main screens in one fragment container driven by an action-bar list spinner. The
 * spinner's adapter holds the fixed Overview and Reports entries and appends a Report entry only
 * while a cycle report is open. Picking an entry runs its fragment creator and swaps the
 * container's fragment. Savings decide which overview fragment is shown. A force-sync receiver,
 * registered in onCreate and unregistered in onDestroy, swaps in the savings overview and tells
 * the current fragment when a sync succeeds; onResume requests that sync.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.CycleListItemData;
import com.meltelio.android.onavoid.gui.RateUsDialog;
import com.meltelio.android.onavoid.gui.notification.youHaveSavings.YouHaveSavingsNotification;
import com.meltelio.android.onavoid.service.BackgroundService;
import com.meltelio.android.onavoid.stats.SavingStatsRetriever;
import com.meltelio.android.onavoid.storage.ExtendSettings;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The navigation list for moving between the Overview page and the Report page. The Report page is visible only when
 * the user is in the middle of viewing a cycle's report; otherwise it is accessible only through the Overview page.
 */
public class NavigationListActivity extends BaseFragmentActivity implements CycleListFragment.OnCycleSelectedListener {
    @Inject
    Eventer eventer;

    /**
     * Created in onCreate before addNavigationList hands it to the action bar; the navigation
     * callback and cycleSelected both read it.
     */
    private NavigationListAdapter spinnerAdapter;

    /**
     * Held so onDestroy can unregister it; null if registration never ran.
     */
    private BroadcastReceiver receiver;

    /**
     * Created in onCreate; anySaved reads it, so any overview choice needs onCreate to have run.
     */
    private SavingStatsRetriever statsRetriever;

    @Inject ExtendSettings settings;

    /**
     * Spinner model: positions 0 to navItems.size()-1 map to navItems, and while inReportMode one
     * extra Report entry sits at position navItems.size(). With the two entries from
     * getNavigationListItems, the count is 2 normally and 3 with Report at position 2.
     */
    private static class NavigationListAdapter extends BaseAdapter implements SpinnerAdapter {
        private boolean inReportMode = false;
        private final List<NavigationListItemParams> navItems;
        private final NavigationListItemParams reportItem;
        private final LayoutInflater inflater;

        public NavigationListAdapter(Context context, List<NavigationListItemParams> navItems) {
            this.navItems = navItems;
            // The Report entry has no fragment creator, so selecting it keeps whatever report
            // fragment cycleSelected already placed.
            this.reportItem = new NavigationListItemParams(
                    "Report", android.R.layout.simple_spinner_dropdown_item, null
            );
            this.inflater = ((LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE));

        }

        @Override
        public int getCount() {
            return this.navItems.size() + (inReportMode ? 1 : 0);
        }

        @Override
        public NavigationListItemParams getItem(int position) {
            return this.isReportItem(position) ? this.reportItem : this.navItems.get(position);
        }

        public boolean isReportItem(int position) {
            return this.inReportMode && position == this.getReportItemPosition();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * convertView is not reused, so each call inflates a fresh view; the layout must contain a
         * TextView with id android.R.id.text1.
         */
        private View inflateItem(CharSequence text, View convertView, ViewGroup parent, int layoutId) {
            View result = inflater.inflate(layoutId, parent, false);
            TextView spinnerItemTextView = (TextView) result.findViewById(android.R.id.text1);
            spinnerItemTextView.setText(text);
            return result;
        }

        /**
         * The closed spinner uses the shared title layout, while getDropDownView uses the per-item
         * drop-down layout.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NavigationListItemParams item = this.getItem(position);
            return inflateItem(item.title, convertView, parent, item.titleLayoutId);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            NavigationListItemParams item = this.getItem(position);
            return inflateItem(item.title, convertView, parent, item.dropDownLayoutId);
        }

        /**
         * notifyDataSetChanged makes the spinner re-read getCount so the extra entry appears or
         * disappears.
         */
        public void showReportItem() {
            this.inReportMode = true;
            this.notifyDataSetChanged();
        }

        public void hideReportItem() {
            this.inReportMode = false;
            this.notifyDataSetChanged();
        }

        public int getReportItemPosition() {
            return this.navItems.size();
        }

        /**
         * Call this when an item on the spinner is selected.
         */
        public void markSelectedItem(int itemPosition) {
            // Selecting the Report entry itself, or any entry outside report mode, changes
            // nothing.
            if (inReportMode && !this.isReportItem(itemPosition)) {
                // The user must have selected an item other than the report item,
                // so remove the report item from the list.
                this.hideReportItem();
            }
        }
    }

    private interface FragmentCreator {
        public Fragment create();
    }

    /**
     * Every item shares navlist_spinner_item as its closed-spinner layout; only the drop-down
     * layout and the fragment creator vary per item.
     */
    private static class NavigationListItemParams {
        public final CharSequence title;
        public final int titleLayoutId;
        public final int dropDownLayoutId;
        public final FragmentCreator fragmentCreator;

        public NavigationListItemParams(CharSequence title, int dropDownLayoutId, FragmentCreator fragmentCreator) {
            this.title = title;
            this.fragmentCreator = fragmentCreator;
            this.dropDownLayoutId = dropDownLayoutId;
            this.titleLayoutId = R.layout.navlist_spinner_item;
        }
    }

    /**
     * List order fixes spinner positions: Overview at 0, Reports at 1. The Overview creator checks
     * savings each time it runs, so it may build either overview fragment.
     */
    private List<NavigationListItemParams> getNavigationListItems() {
        List<NavigationListItemParams> result = new ArrayList<NavigationListItemParams>();
        result.add(new NavigationListItemParams("Overview", android.R.layout.simple_spinner_dropdown_item, new FragmentCreator() {
            @Override
            public Fragment create() {return createNewOverviewFragment();}
        }));
        result.add(new NavigationListItemParams("Reports", android.R.layout.simple_spinner_dropdown_item, new FragmentCreator() {
            @Override
            public Fragment create() {return new CycleListFragment();}
        }));
        return result;
    }

    /**
     * Compared against the incoming intent's action, not read as an extra.
     */
    public static final String STARTED_FROM_NOTIFICATION_ACTION = "started_from_notification_extra";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so eventer and settings are already set when the
        // base class's onCreate executes.
        DaggerInjector.inject(this);
        super.onCreate(savedInstanceState);
        List<NavigationListItemParams> items = this.getNavigationListItems();
        this.spinnerAdapter = new NavigationListAdapter(this, items);
        this.addNavigationList(this.getActionBar());
        // List navigation mode with the title hidden puts the spinner in the title's place.
        this.getActionBar().setDisplayShowTitleEnabled(false);
        this.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        setContentView(R.layout.navigation_list_activity_layout);

        this.registerSyncReceiver();

        statsRetriever = new SavingStatsRetriever(this);

        Intent parentIntent = this.getIntent();
        if (parentIntent != null) {
            final String action = parentIntent.getAction();
            // isNullOrEmpty guards the equals call, so an intent without an action records
            // nothing.
            if (!Strings.isNullOrEmpty(action) && action.equals(STARTED_FROM_NOTIFICATION_ACTION)) {
                eventer.addEvent("savings_notification_tapped");
            }
        }
    }

    @Override
    protected void onResume() {
        Logger.d("called");
        super.onResume();
        // Any savings notification is hidden once this screen is in front.
        new YouHaveSavingsNotification(this).hide();

        Fragment currentFragment = this.getCurrentFragment();
        // An empty container means a fresh start, so an overview is built from current savings;
        // otherwise a no-savings overview is swapped out only if savings now exist.
        if (currentFragment == null) {
            this.replaceFragment(this.createNewOverviewFragment());
        } else {
            this.optionallyReplaceOverviewFragmentIfSavingsExist();
        }
        RateUsDialog.create(this).showDialogIfAppropriate();
        // The sync result comes back later through the receiver registered in onCreate.
        BackgroundService.sendIntentToForceSync(this);
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = this.getCurrentFragment();
        // From an open report, back steps the spinner one position down instead of leaving. For
        // example, with Report at position 2 it selects Reports at 1, and onNavigationItemSelected
        // then shows the cycle list and, through markSelectedItem, drops the Report entry.
        if (currentFragment instanceof TabbedCycleReportsFragment) {
            // Move to the previous navigation list item.
            ActionBar actionBar = getActionBar();
            int currItem = actionBar.getSelectedNavigationIndex();
            actionBar.setSelectedNavigationItem(currItem - 1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (this.receiver != null) {
            this.unregisterReceiver(this.receiver);
        }
        super.onDestroy();
    }

    private void optionallyReplaceOverviewFragmentIfSavingsExist() {
        Fragment currentFragment = this.getCurrentFragment();
        // Only a no-savings overview is replaced; a phone overview or any other fragment stays.
        if (currentFragment instanceof OverviewNoSavingsFragment && this.anySaved()) {
            this.replaceFragment(new OverviewPhoneFragment());
        }
    }

    private Fragment createNewOverviewFragment() {
        return this.anySaved() ? new OverviewPhoneFragment() : new OverviewNoSavingsFragment(false);
    }

    private boolean anySaved() {
        // Any non-zero saved-byte total counts as saved.
        return statsRetriever.getTotalSavedBytes() != 0;
    }

    private void registerSyncReceiver() {
        IntentFilter filter = BackgroundService.createForceSyncIntentFilter();
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing result extra reads as false, so nothing is refreshed.
                boolean result = intent.getBooleanExtra("ForceSyncResultExtra", false);
                Logger.dfmt("Force Sync result=%s", result);
                if (result) {
                    optionallyReplaceOverviewFragmentIfSavingsExist();
                    try {
                        // Casting null does not throw, hence the null check. A fragment that does
                        // not implement SyncFinishedListener throws ClassCastException, which is
                        // only logged, so the catch always sees a non-null fragment.
                        SyncFinishedListener fragment = (SyncFinishedListener)getCurrentFragment();
                        if (fragment != null) {
                            fragment.onSyncFinished();
                        }
                    } catch (ClassCastException e) {
                        Logger.wfmt("Fragment of type %s does not implement interface %s", getCurrentFragment().getClass().getName(),
                                SyncFinishedListener.class.getName());
                    }
                }
            }
        };
        this.registerReceiver(receiver, filter);
    }

    public void addNavigationList(ActionBar actionBar) {
        actionBar.setListNavigationCallbacks(
            this.spinnerAdapter,
            new ActionBar.OnNavigationListener() {
                @Override
                public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                    Logger.dfmt("nav item selected, pos=%s id=%s", itemPosition, itemId);
                    NavigationListItemParams spinnerItem = spinnerAdapter.getItem(itemPosition);
                    if (spinnerItem.fragmentCreator != null) {
                        replaceFragment(spinnerItem.fragmentCreator.create());
                    }
                    // Runs after the fragment swap, so choosing any other entry while in report
                    // mode removes the Report entry.
                    spinnerAdapter.markSelectedItem(itemPosition);
                    return true;
                }
            }
        );
    }

    private void replaceFragment(Fragment newFragment) {
        Logger.dfmt("newFragment=%s", newFragment);
        Fragment currentFragment = this.getCurrentFragment();
        // A report fragment that is being replaced is cleared first.
        if (currentFragment instanceof TabbedCycleReportsFragment) {
            ((TabbedCycleReportsFragment)currentFragment).clear();
        }
        // commit schedules the transaction rather than applying it at once, so getCurrentFragment
        // called right after can still return the old fragment.
        getSupportFragmentManager().
                beginTransaction().
                replace(R.id.fragment_container, newFragment).
                commit();
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Called when a cycle is picked from the list: it logs the month, shows the given report
     * fragment, then adds and selects the Report entry. The entry must be shown before its
     * position is selected, since that position only exists in report mode.
     */
    @Override
    public void cycleSelected(
            ListView listView, View view, int position, long id, CycleListItemData itemData,
            TabbedCycleReportsFragment newFragment) {
        eventer.addEvent("reportspage_selectcycle", ImmutableMap.of("month", itemData.name));
        this.replaceFragment(newFragment);
        this.spinnerAdapter.showReportItem();
        this.getActionBar().setSelectedNavigationItem(this.spinnerAdapter.getReportItemPosition());
    }

}
