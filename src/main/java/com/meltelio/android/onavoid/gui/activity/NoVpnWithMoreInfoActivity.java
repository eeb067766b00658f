/*
 * Extends NoVpnActivity by revealing the more_info view and making a tap on it open a dark Holo
 * dialog whose message is formatted with SystemUtils.getProcVersion(). The dialog's Dismiss button
 * has no listener, so it only closes the dialog.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.common.utils.SystemUtils;
import com.meltelio.android.onavoics.R;

public class NoVpnWithMoreInfoActivity extends NoVpnActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate must already have set a layout containing R.id.more_info, otherwise this
        // lookup returns null.
        View moreInfo = findViewById(R.id.more_info);
        moreInfo.setVisibility(View.VISIBLE);
        moreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Eventer.placeholder("more_info_sub_dialog");
                new AlertDialog.Builder(activity,
                            AlertDialog.THEME_HOLO_DARK)
                        .setTitle(R.string.no_vpn_dialog_title)
                        .setMessage(getString(R.string.no_vpn_dialog_message_fmt, SystemUtils.getProcVersion()))
                        .setPositiveButton("Dismiss", null)
                        .show();

            }
        });
    }
}
