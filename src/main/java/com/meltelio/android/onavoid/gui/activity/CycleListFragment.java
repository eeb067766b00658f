/*
 * Shows the monthly cycle items as a list, hands selections to the host activity and records time
 * spent on the page. onAttach casts the host to OnCycleSelectedListener, onCreate injects the
 * eventer, and the adapter is built in onActivityCreated and rebuilt after each sync. A click, or
 * a programmatic selectItem, goes through onListItemClick, which looks up the row's data and
 * passes it to the host with a newly created report fragment. onResume and onPause bracket the
 * visit, and onPause logs its length as an event.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.SizeFormatter;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.CycleListItemData;
import com.meltelio.android.onavoid.gui.adapter.CycleListAdapter;

import java.util.List;

import javax.inject.Inject;

public class CycleListFragment extends ListFragment implements
		SyncFinishedListener {

	/**
	 * The host activity must implement this; it receives the clicked row's data and a report
	 * fragment made for that cycle.
	 */
	public interface OnCycleSelectedListener {
		public void cycleSelected(ListView listView, View view, int position,
				long id, CycleListItemData cycleData,
                TabbedCycleReportsFragment reportFragment);
	}

	private OnCycleSelectedListener onCycleSelectedListener = null;
	
	/**
	 * Written in onResume and read in onPause, so each pause measures only the most recent visit.
	 */
	private long resumeTimestamp;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter needs getActivity and getResources, which are both available by this point.
		updateListAdapter();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Verify that the host activity implements the callback interface
		try {
			// A host that lacks the interface fails here, when the fragment attaches, with a
			// message naming the activity, rather than at the first click.
			onCycleSelectedListener = (OnCycleSelectedListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(String.format(
					"%s should implement %s", activity,
					OnCycleSelectedListener.class.getName()));
		}
	}

	/**
	 * Adapter over CycleListItemData rows whose item id is simply the position.
	 */
	public static class CycleListItemAdapter extends BaseAdapter {

		private final SizeFormatter sizeFormatter;
		private LayoutInflater inflater = null;
		/**
		 * Public so that onListItemClick can read the row data directly from the adapter.
		 */
		public List<CycleListItemData> data;

		public CycleListItemAdapter(Context context,
				List<CycleListItemData> data, SizeFormatter sizeFormatter) {
			this.sizeFormatter = sizeFormatter;

			inflater = LayoutInflater.from(context);
			this.data = data;
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are; every field is set below, so a reused row
			// shows no stale data.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.cycle_list_item, null);

			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView saved = (TextView) convertView.findViewById(R.id.saved);
			ImageView plane = (ImageView) convertView.findViewById(R.id.plane);

			CycleListItemData itemData = data.get(position);

			Logger.i("position=" + position + ", name=" + itemData.name);
			name.setText(itemData.name);
			saved.setText(sizeFormatter.legacyFormat(itemData.saved) + " SAVED");
			// GONE rather than INVISIBLE, so non-roaming rows leave no gap where the icon would
			// be.
			plane.setVisibility(itemData.isRoaming ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}

	public void selectItem(int position) {
        ListView listView = getListView();

        // Only positions whose row has a child view are forwarded. Any other
        // position, or a missing list view, is logged and ignored.
        int childIndex = listView == null ? -1 : position - listView.getFirstVisiblePosition();
        // With first visible position 3 and 4 children, position 5 gives childIndex 2 and is
        // forwarded, while position 8 gives 5, which is not below 4, and is logged.
        if (listView != null && childIndex >= 0 && childIndex < listView.getChildCount()) {
		    onListItemClick(listView, listView.getChildAt(childIndex), position, getListAdapter().getItemId(position));
        }

        else {
            Logger.wfmt("Cycle isn't populated (position=%s, childCount=%s), ignores the selection..",
                    position, listView == null? "null" : listView.getChildCount());
        }
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Logger.ifmt("Clicked the position %s (listView=%s, view=%s, id=%d)",
				position, l, v, id);
		// Relies on updateListAdapter having set a CycleListItemAdapter; any other adapter type
		// throws here.
		CycleListItemAdapter adapter = (CycleListItemAdapter) l.getAdapter();
		CycleListItemData itemData = adapter.data.get(position);
		// A new report fragment is created on every click.
		onCycleSelectedListener.cycleSelected(l, v, position, id, itemData, itemData.createCycleReportFragment());
	}

    @Inject
    Eventer eventer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before onPause, which uses the injected eventer.
		DaggerInjector.inject(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeTimestamp = System.currentTimeMillis();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Resumed at 1000 ms and paused at 4500 ms gives 3500, sent as time_spent_ms.
		long msInPage = System.currentTimeMillis() - resumeTimestamp;
		eventer.addEvent("reports_page", ImmutableMap.<String, Object>of("time_spent_ms", msInPage));
	}

	@Override
	public void onSyncFinished() {
		// Rebuilds the whole adapter, so the list reloads the monthly items after each sync.
		updateListAdapter();
	}

	private void updateListAdapter() {
		setListAdapter(new CycleListItemAdapter(getActivity(), CycleListAdapter.getMonthlyItems(getActivity()),
				new SizeFormatter(getResources())));
	}
}
