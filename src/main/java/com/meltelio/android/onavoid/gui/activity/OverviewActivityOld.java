/*
 * Older overview screen built from fragments declared in its layout, with a list-detail mode when
 * the tablet layout is present. Each resume registers a force-sync receiver, reloads the overview
 * fragment, requests a sync unless told to skip it, and asks the widget to update; pause
 * unregisters the receiver. A successful sync relaunches this activity with
 * FLAG_ACTIVITY_CLEAR_TOP and the skip flag, so the refreshed screen does not start another sync
 * and loop. On tablets, choosing a cycle restyles the list rows and swaps in that cycle's report
 * fragment.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.CycleListItemData;
import com.meltelio.android.onavoid.service.BackgroundService;
import com.meltelio.android.onavoid.widget.provider.MeltelioWidgetProvider;

public class OverviewActivityOld extends BaseFragmentActivity implements CycleListFragment.OnCycleSelectedListener {
	/**
	 * Set only by the sync receiver's relaunch intent and consumed once in onResume.
	 */
	private static final String EXTRA_SKIP_FORCE_SYNC = "SkipForceSyncExtra";

	private BroadcastReceiver forceSyncResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final boolean result = intent.getBooleanExtra("ForceSyncResultExtra", false);
			Logger.ifmt("Force Sync result received (%s)", result);
			if (result) {
				// Relaunching with the skip extra refreshes the screen after a successful sync
				// without triggering a new one.
				startActivity(new Intent(OverviewActivityOld.this, OverviewActivityOld.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.putExtra(EXTRA_SKIP_FORCE_SYNC, true));
			}
			Logger.i("Force Sync result handled");
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.d("called");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overview_layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.d("called");

		setupForTablets();
		// Registered on every resume and unregistered in onPause, so results are handled only
		// while this screen is in the foreground.
		registerReceiver(forceSyncResultReceiver, BackgroundService.createForceSyncIntentFilter());
		FragmentManager fm = getSupportFragmentManager();
		// The layout must declare overview_fragment as an OverviewTabletFragment for this cast and
		// the loadData call.
		OverviewTabletFragment overviewFragment = (OverviewTabletFragment) fm.findFragmentById(R.id.overview_fragment);
		overviewFragment.loadData(); 
		if (getIntent().getBooleanExtra(EXTRA_SKIP_FORCE_SYNC, false)) {
			// Removing the extra means a later resume of the same intent, such as returning from
			// another screen, syncs again.
			getIntent().removeExtra(EXTRA_SKIP_FORCE_SYNC);
		} else {
			BackgroundService.sendIntentToForceSync(this);
		}

		MeltelioWidgetProvider.sendUpdateIntent(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.d("called");
		unregisterReceiver(forceSyncResultReceiver);
	}

	private void setupForTablets() {
		if (isTabletLayout()) {
			// On tablets the user chooses the orientation, and the first cycle is preselected so
			// the detail pane is not empty.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			markFirstCycleSelected();
		}
	}

	private boolean isTabletLayout() {
		// Tablet mode is detected only by whether the inflated layout contains tablet_layout.
		return findViewById(R.id.tablet_layout) != null;
	}

	private void markFirstCycleSelected() {
		CycleListFragment cycleListFragment = (CycleListFragment) getSupportFragmentManager().
				findFragmentById(R.id.cycle_list_fragment);
		ListView listView = cycleListFragment.getListView();
		// Selection is skipped while the fragment's list view does not exist yet.
		if (listView != null) {
			cycleListFragment.selectItem(0);
		}
	}

	@Override
	public void cycleSelected(ListView l, View v, int position, long id,
			CycleListItemData itemData, TabbedCycleReportsFragment newFragment) {
		// Resets every visible row and hides the separator of the row just above the selection.
		// Child indexes are offset by the first visible position; for example, first visible 3 and
		// position 5 give child 1, which is position 4.
		for (int i = 0; i < l.getChildCount(); ++i) {
			markCycleListItemUnselected(l.getChildAt(i));
			if (i == position - l.getFirstVisiblePosition() - 1) {
				hideCycleListItemBottomSeparator(l.getChildAt(i));
			}
		}

		// The selected row also has its own bottom separator hidden.
		markCycleListItemSelected(v);
		hideCycleListItemBottomSeparator(v);

		((TextView) findViewById(R.id.cycle_name)).setText(itemData.name);

		FragmentManager fm = getSupportFragmentManager();
		TabbedCycleReportsFragment fragment = (TabbedCycleReportsFragment)
				fm.findFragmentById(R.id.cycle_report_fragment_placeholder);
		// The outgoing report fragment is cleared before it is replaced.
		if (fragment != null) {
			fragment.clear();
		}
		// Uses commit, not commitAllowingStateLoss, so this must run before the activity's state
		// is saved.
		fm.beginTransaction().replace(R.id.cycle_report_fragment_placeholder, newFragment).commit();
	}

	private void markCycleListItemSelected(View v) {
		// Selected rows get the highlight background, white text and the white roaming icon; the
		// separator is handled separately by hideCycleListItemBottomSeparator.
		v.setBackgroundColor(0xff00b6e4);
		((TextView) v.findViewById(R.id.name)).setTextColor(0xffffffff);
		((TextView) v.findViewById(R.id.saved)).setTextColor(0xffffffff);
		((ImageView) v.findViewById(R.id.plane)).setImageDrawable(getResources().
				getDrawable(R.drawable.cycle_list_roaming_icon_white));
	}

	private void markCycleListItemUnselected(View v) {
		v.setBackgroundColor(0xffffffff);
		((TextView) v.findViewById(R.id.name)).setTextColor(0xff434343);
		((TextView) v.findViewById(R.id.saved)).setTextColor(0xff434343);
		((ImageView) v.findViewById(R.id.plane)).setImageDrawable(getResources().
				getDrawable(R.drawable.cycle_list_roaming_icon));
		// Restores the normal separator drawable, undoing an earlier hide on this row.
		v.findViewById(R.id.separator).setBackgroundDrawable(getResources().
				getDrawable(R.drawable.cycle_list_separator));
	}

	private void hideCycleListItemBottomSeparator(View v) {
		// Hides the separator by painting it the same color value as an unselected row's
		// background, and keeps it at least 1 pixel tall.
		v.findViewById(R.id.separator).setBackgroundColor(0xffffffff);
		v.findViewById(R.id.separator).setMinimumHeight(1);
	}

}
