/*
 * On boot completion, starts the background service with an extra saying it was loaded on boot,
 * then asks the local VPN service to start; any other action is only logged.
 */
package com.meltelio.android.onavoid.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.service.BackgroundService;
import com.meltelio.android.onavoid.service.vpn.LocalVpnService;

/**
 * Starts the Meltelio backgroundService on device boot-time.
 */
public class BackgroundServiceBootTimeLoader extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            startService(context);
            LocalVpnService.sendVpnStartIntent(context);
        } else {
            Logger.w("Received unexpected intent " + intent.toString());
        }
    }

    private void startService(Context context) {
        ComponentName comp = new ComponentName(context.getPackageName(), BackgroundService.class.getName());

        Intent intent = new Intent();
        intent.setComponent(comp);
        // BackgroundService reads this extra in onStartCommand and passes it into its one-time
        // init, where it is logged and tracked as a UI event.
        intent.putExtra(BackgroundService.LOADED_ON_BOOT_EXTRA, true);

        // startService returns null when the named service cannot be found, and that case is only
        // logged.
        ComponentName service = context.startService(intent);
        if (service == null) {
            Logger.w("Could not start service " + comp.toString());
        }
    }
}
