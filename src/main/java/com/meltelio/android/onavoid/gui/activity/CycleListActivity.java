package com.meltelio.android.onavoid.gui.activity;

import android.os.Bundle;

import com.meltelio.android.onavoics.R;

/**
 * Shows the cycle list layout; the menu comes from the base class.
 */
public class CycleListActivity extends OptionsMenuBaseActivity {
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cycle_list_layout);
    }

}
