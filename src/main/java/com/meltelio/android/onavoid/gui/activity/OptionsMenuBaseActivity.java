/*
 * Abstract base whose options-menu hook only delegates to BaseFragmentActivity.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.view.Menu;

public abstract class OptionsMenuBaseActivity extends BaseFragmentActivity {
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
}
