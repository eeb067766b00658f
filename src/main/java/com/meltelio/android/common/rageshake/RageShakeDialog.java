package com.meltelio.android.common.rageshake;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.R;
import com.meltelio.android.common.bugreporter.BugReport;
import com.meltelio.android.common.bugreporter.BugReportActivity;
import com.meltelio.android.common.storage.Eventer;

import javax.inject.Inject;

/**
 * Asks, after a shake, whether the user wants to report a problem. The report RageShake made is
 * the Serializable extra "report"; "report" opens it in BugReportActivity, "cancel" drops it.
 * Meant to be shown with a dialog theme.
 */
public class RageShakeDialog extends Activity {

    @Inject Eventer eventer;

    private BugReport report;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DaggerInjector.inject(this);
        super.onCreate(savedInstanceState);

        report = (BugReport) getIntent().getSerializableExtra("report");
        if (report == null) {
            // Nothing to report; RageShake always sends one, so this is a stray start.
            finish();
            return;
        }

        setTitle(R.string.rageshake_dialog_title);
        setContentView(R.layout.rageshake_dialog);
        eventer.addEvent("rageshake_dialog_shown");

        findViewById(R.id.rageshake_submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventer.addEvent("rageshake_dialog_report");
                startActivity(BugReportActivity.createIntent(RageShakeDialog.this, report));
                finish();
            }
        });
        findViewById(R.id.rageshake_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventer.addEvent("rageshake_dialog_cancel");
                finish();
            }
        });
    }
}
