/*
 * Shows a placeholder screen whose title and message are set to fixed text on every resume, after
 * onCreate has loaded the layout holding both views.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.meltelio.android.onavoics.R;

public class VpnSettingsActivity extends OptionsMenuBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.placeholder_layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("Meltelio VPN Settings");
		TextView message = (TextView) findViewById(R.id.message);
		message.setText("VPN Options:\n\n1. Fast\n2. Safe\n3. Awesome");
	}
}
