package com.meltelio.android.onavoid.gui.activity;

import android.os.Bundle;
import android.view.Window;

/**
 * Base of the main screens of the app (the introduction flow and the overview): a support
 * FragmentActivity that always has an action bar, since its subclasses use getActionBar() and
 * the options menu. Like MeltelioBaseActivity it injects nothing itself.
 */
public class ExtendBaseActivity extends MeltelioBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the window's decor is created, which happens
        // at the latest in setContentView. A theme that already has an action bar is unaffected.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
    }
}
