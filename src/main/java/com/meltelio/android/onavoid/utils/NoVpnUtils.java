package com.meltelio.android.onavoid.utils;

import android.app.Activity;
import android.content.Intent;

import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.SystemUtils;
import com.meltelio.android.onavoid.gui.activity.NoVpnWithMoreInfoActivity;

public class NoVpnUtils {

    public static boolean checkForTunDevice(Activity callingActivity) {
        Logger.i("called");

        // check if there's tun on device, if not show the no-VPN screen
        if (! SystemUtils.tunDeviceExists()) {
            Logger.i("no tun device");
            Eventer.placeholder("no_dev_tun", SystemUtils.getProcVersion());
            callingActivity.startActivity(
                    new Intent(callingActivity, NoVpnWithMoreInfoActivity.class));
            // finish calling activity so that user does not see it
            callingActivity.finish();
            return false;
        }

        return true;
    }
}
