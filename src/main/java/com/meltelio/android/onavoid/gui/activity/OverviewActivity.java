/*
 * Main overview screen, showing either a savings fragment or a no-savings fragment and keeping it
 * current through background syncs. onCreate injects settings, builds the stats retriever and
 * registers a sync-result receiver that stays active for the activity's lifetime. onResume
 * requests a forced sync, rebuilds the action-bar period selector from the stored period and
 * places the fragment. A successful sync broadcast either re-places the fragment, if no savings
 * were seen yet, or tells the existing savings fragment about new data. onDestroy unregisters the
 * receiver.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.rageshake.RageShake;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.OptionsMenuHelper;
import com.meltelio.android.onavoid.gui.notification.youHaveSavings.YouHaveSavingsNotification;
import com.meltelio.android.onavoid.service.BackgroundService;
import com.meltelio.android.onavoid.stats.SavingStatsRetriever;
import com.meltelio.android.onavoid.storage.ExtendSettings;

import javax.inject.Inject;

public class OverviewActivity extends ExtendBaseActivity {
    /**
     * Boolean intent extra; when true, the no-savings fragment is told it is being shown during
     * the first-run flow.
     */
    public static final String EXTRA_STARTED_FROM_NUX = "ExtraOverviewStartedFromNux";

    /*******************
     * Private members *
     *******************/
    private RageShake rageShake;
    /**
     * Kept across placements so the same OverviewFragment is reused; it stays absent until savings
     * first appear.
     */
    private Optional<OverviewFragment> mOverviewFragment = Optional.absent();
    private SavingStatsRetriever mSavingStatsRetriever;
    private CyclePeriod mCyclePeriod;
    private BroadcastReceiver mSyncDoneReceiver;
    private View mActionBarView;
    /**
     * Set by placeFragment from the total saved bytes; the sync receiver reads it to choose
     * between re-placing and notifying.
     */
    private boolean mAnySavings;
    protected final OptionsMenuHelper optionsMenuHelper = new OptionsMenuHelper(this);

    @Inject
    ExtendSettings mExtendSettings;

    /***********************
     * Overrides of Activity
     ***********************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mExtendSettings is first read in onResume, which runs after this injection.
        DaggerInjector.inject(this);

        mSavingStatsRetriever = new SavingStatsRetriever(this);
        // Registered here rather than in onResume, so sync results that arrive while paused are
        // still handled; it pairs with the unregister in onDestroy.
        registerSyncReceiver();
        setContentView(R.layout.overview_activity_layout);

        rageShake = new RageShake(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BackgroundService.sendIntentToForceSync(this);
        // Converts the stored display-period setting into the CyclePeriod that drives the selector
        // and fragment.
        mCyclePeriod = CyclePeriod.getValue(mExtendSettings.overviewDisplayPeriod().get());
        ActionBar actionBar = getActionBar();
        // The action-bar view is re-inflated on every resume, and getOverviewWithSavingsFragment
        // attaches its click listener to this view, so placeFragment must run afterwards.
        mActionBarView = getLayoutInflater().inflate(R.layout.select_period_layout, null /* root*/);
        actionBar.setCustomView(mActionBarView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        setActionBarPeriodIcon(mActionBarView, mCyclePeriod);

        placeFragment();
        rageShake.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        rageShake.stop();
        // Hides the savings notification whenever the user leaves this screen.
        new YouHaveSavingsNotification(this).hide();
    }

    @Override
    protected void onDestroy() {
        // Null only if registerSyncReceiver never ran.
        if (mSyncDoneReceiver != null) {
            unregisterReceiver(mSyncDoneReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenuHelper.addButtons(menu);
        // Returns true so the menu built by OptionsMenuHelper is displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        optionsMenuHelper.onOptionsItemSelected(item);
        // The helper's own handling result is ignored; the superclass decides the return value.
        return super.onOptionsItemSelected(item);
    }

    /*******************
     * Private methods *
     *******************/

    private void placeFragment() {
        // Any nonzero total counts as savings; for example, 0 bytes selects the no-savings
        // fragment.
        mAnySavings = mSavingStatsRetriever.getTotalSavedBytes() != 0;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment;
        fragment = createOverviewFragment();
        // replace swaps out whatever is in the placeholder, so repeated calls from onResume and
        // the receiver still leave exactly one fragment.
        fragmentTransaction.replace(R.id.overview_fragment_placeholder, fragment, "overview_fragment");
        // commitAllowingStateLoss avoids an exception when this runs from the receiver after the
        // activity's state has been saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private Fragment createOverviewFragment() {
        return mAnySavings ? getOverviewWithSavingsFragment() : new OverviewNoSavingsFragment(getIsDuringNux());
    }

    private boolean getIsDuringNux() {
        Intent intent = getIntent();
        // Defaults to false when the intent or the extra is missing.
        return intent != null ? intent.getBooleanExtra(EXTRA_STARTED_FROM_NUX, false) : false;
    }

    // Only called when there are savings.
    private Fragment getOverviewWithSavingsFragment() {
        // Creates the fragment only once, so later placements reuse the same instance and whatever
        // period it holds.
        if (!mOverviewFragment.isPresent()) {
            mOverviewFragment = Optional.of(new OverviewFragment());
        }

        // Each tap advances to the next period, updates the icon and text, and passes the period
        // to the fragment; no listener is set in the no-savings case.
        mActionBarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCyclePeriod = mCyclePeriod.getNextPeriod();
                setActionBarPeriodIcon(v, mCyclePeriod);
                mOverviewFragment.get().changePeriod(mCyclePeriod);
            }
        });
        return mOverviewFragment.get();
    }

    private static void setActionBarPeriodIcon(View actionBarView, CyclePeriod period) {
        ImageView imageView = (ImageView) actionBarView.findViewById(R.id.action_bar_period_button);
        TextView textView = (TextView) actionBarView.findViewById(R.id.action_bar_text);
        // Any period other than Monthly or Weekly leaves the view's current icon and text
        // unchanged.
        switch (period) {
            case Monthly:
                imageView.setImageResource(R.drawable.overview_bar_month);
                textView.setText(R.string.overview_bar_monthly);
                break;
            case Weekly:
                imageView.setImageResource(R.drawable.overview_bar_week);
                textView.setText(R.string.overview_bar_weekly);
                break;
        }
    }

    // Handles the result of a forced sync.
    private void registerSyncReceiver() {
        IntentFilter filter = BackgroundService.createForceSyncIntentFilter();
        mSyncDoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra counts as a failed sync, and failed syncs are ignored.
                boolean result = intent.getBooleanExtra("ForceSyncResultExtra", false);
                if (result) {
                    if (!mAnySavings) {
                        // No savings were found before.  Maybe there are savings now?
                        placeFragment();
                    } else if (mOverviewFragment.isPresent() && mOverviewFragment.get().isAdded()) {
                        // Savings were previously found by this Activity.
                        mOverviewFragment.get().onNewSavings();
                    }
                }
            }
        };
        // Receives sync results as long as the activity exists, not only while it is in the
        // foreground.
        registerReceiver(mSyncDoneReceiver, filter);
    }


}
