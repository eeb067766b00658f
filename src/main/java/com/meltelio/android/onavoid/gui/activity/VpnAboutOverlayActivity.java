/*
 * Shows an about screen for the VPN with fonts applied to its title, description and button, and
 * closes when the button is tapped. Each time it resumes, it records in the injected settings that
 * the overlay has been seen.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.utils.FontUtils;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.storage.ExtendSettings;

import javax.inject.Inject;

public class VpnAboutOverlayActivity extends MeltelioBaseActivity {
    @Inject
    ExtendSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection comes before anything else, so settings is filled before onResume reads it.
        // Without it, the set call would throw a NullPointerException.
        DaggerInjector.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpn_about_overlay);
        ((TextView) findViewById(R.id.title)).setTypeface(FontUtils.getFont(this, FontUtils.Font.ROBOTO_BOLD));
        ((TextView) findViewById(R.id.description)).setTypeface(FontUtils.getFont(this, FontUtils.Font.ROBOTO_REGULAR));
        ((TextView) findViewById(R.id.button)).setTypeface(FontUtils.getFont(this, FontUtils.Font.ROBOTO_REGULAR));

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so even a brief showing counts as seen.
        settings.seenVpnOverlay().set(true);
    }
}
