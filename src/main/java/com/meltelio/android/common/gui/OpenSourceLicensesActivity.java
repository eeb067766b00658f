/*
 * Shows the bundled third-party notices in a TextViewerFragment with an OK button that closes the
 * screen; analytics events come out as auto_oss_licenses_resumed and so on.
 */
package com.meltelio.android.common.gui;

import android.os.Bundle;
import android.view.View;

import com.meltelio.android.common.R;

public class OpenSourceLicensesActivity extends BaseTrackedActivity {

    @Override
    protected String baseNameForAnalytics() {
        return "oss_licenses";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_open_source_licenses);


        // Added only on first creation; after recreation the fragment manager restores the
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            TextViewerFragment textFragment = TextViewerFragment.newInstanceWithRawResourceAndId(R.raw.meltelio_android_third_party_notices, "oss_licenses");
            getSupportFragmentManager().beginTransaction().add(R.id.text_placeholder, textFragment).commit();
        }

        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
