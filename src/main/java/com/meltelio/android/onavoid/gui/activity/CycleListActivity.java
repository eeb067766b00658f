package com.meltelio.android.onavoid.gui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.CycleListItemData;

/**
 * Shows the cycle list layout; the menu comes from the base class. A selected cycle's report
 * replaces the previous one under the list.
 */
public class CycleListActivity extends OptionsMenuBaseActivity implements CycleListFragment.OnCycleSelectedListener {
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cycle_list_layout);
    }

    @Override
    public void cycleSelected(ListView listView, View view, int position, long id,
            CycleListItemData cycleData, TabbedCycleReportsFragment reportFragment) {
        FragmentManager fm = getSupportFragmentManager();
        TabbedCycleReportsFragment current = (TabbedCycleReportsFragment) fm.findFragmentById(R.id.fragment_container);
        // The outgoing report fragment is cleared before it is replaced.
        if (current != null) {
            current.clear();
        }
        fm.beginTransaction().replace(R.id.fragment_container, reportFragment).commit();
    }

}
