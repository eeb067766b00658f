/*
 * Opens from a notification and logs it under its integer "id" extra. It then starts a follow-up
 * intent built either from an explicit package and class or from an action and a URI in the
 * extras. Intents that resolve to a non-exported activity of this app are not started. The
 * activity finishes at the end of onResume and again on pause, so it does not stay in the back
 * stack.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.UiEventLogger;

public class NotificationPluginBridgeActivity extends MeltelioBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d("called");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            final Intent originalIntent = getIntent();
            // Without "id", nothing is tracked or started, but the finally block still finishes
            // the activity.
            if (!originalIntent.hasExtra("id")) {
                Logger.w("Didn't find any valid id.");
                return;
            }
            int id = originalIntent.getIntExtra("id", -1);
            Logger.dfmt("id=%s", id);
            UiEventLogger.trackUi(UiEventLogger.UiElement.NOTIFICATION_PLUGIN,
                    UiEventLogger.UiEvent.CAUGHT_NOTIFICATION, Integer.toString(id));

            Intent nextIntent;

            Logger.i("Building next intent");
            nextIntent = new Intent();

            // When both sets of extras are present, package and class win over action and URI.
            if (originalIntent.hasExtra("package_name")
                    && originalIntent.hasExtra("class_name")) {
                final String packageName = originalIntent.getStringExtra("package_name");
                final String className = originalIntent.getStringExtra("class_name");
                Logger.dfmt("Configuring intent with package=%s and class=%s", packageName, className);
                nextIntent.setClassName(packageName, className);
            } else if (originalIntent.hasExtra("action") && originalIntent.hasExtra("uri")) {
                final String action = originalIntent.getStringExtra("action");
                final String uri = originalIntent.getStringExtra("uri");
                Logger.dfmt("Configuring intent with action=%s and uri=%s", action, uri);
                // Replaces the empty intent created above.
                nextIntent = new Intent(action, Uri.parse(uri));
            } else {
                Logger.w("Didn't find any valid intent configuration.");
                return;
            }
            if (isInternalActivity(nextIntent)) {
                Logger.w("Next intent targets a non-exported activity.");
                return;
            }
            Logger.dfmt("Starting next activity, intent=%s", nextIntent);
            startActivity(nextIntent);
        } finally {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    /**
     * Returns true only if the intent resolves to a non-exported activity in this package. An
     * intent that resolves to nothing gives false and is still started.
     */
    private boolean isInternalActivity(Intent intent) {
        ActivityInfo info = intent.resolveActivityInfo(getPackageManager(), 0);
        return info != null && getPackageName().equals(info.packageName) && !info.exported;
    }
}
