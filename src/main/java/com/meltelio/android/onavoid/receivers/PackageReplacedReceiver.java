/*
 * Reacts to this app's own package being replaced by injecting its dependencies, recording the
 * upgrade in settings, firing the upgrade-source event, starting the local VPN and requesting
 * experiments with the app_upgraded trigger. Any other action is logged and ignored.
 */
package com.meltelio.android.onavoid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.service.experiment.ExperimentIntentServiceBase;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.utils.InstallUtils;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.service.experiment.ExtendExperimentIntentService;
import com.meltelio.android.onavoid.service.vpn.LocalVpnService;

import javax.inject.Inject;

/**
 * A receiver invoked when a package is (re-) installed.
 */

public class PackageReplacedReceiver extends BroadcastReceiver {

    @Inject
    InstallUtils installUtils;

    @Inject
    CommonSettings commonSettings;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Comparing from the constant side means a null action falls through to the warning
        // branch.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // The system creates the receiver, so its injected fields stay null until this call;
            // injection happens only on the matching action, before the fields are used.
            DaggerInjector.inject(this);

            commonSettings.hasUpgraded().set(true);
            installUtils.fireUpgradeSourceEvent();

            Logger.d("Starting VPN service");
            LocalVpnService.sendVpnStartIntent(context);

            ExtendExperimentIntentService.getExperimentsNow(
                    context, ExperimentIntentServiceBase.RequestTrigger.app_upgraded);
        } else {
            Logger.w("Received unexpected intent " + intent.toString());
        }
    }
}
