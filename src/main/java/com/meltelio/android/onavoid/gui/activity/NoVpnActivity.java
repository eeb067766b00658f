package com.meltelio.android.onavoid.gui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoics.R;

/**
 * Tells the user that this device cannot run the VPN the app needs, so nothing can be saved. The
 * "more info" entry in the layout starts hidden; NoVpnWithMoreInfoActivity shows it.
 */
public class NoVpnActivity extends Activity {

    /**
     * This activity, for dialogs and listeners built in subclasses.
     */
    protected final Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d("called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_vpn_layout);

        findViewById(R.id.dismiss_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
