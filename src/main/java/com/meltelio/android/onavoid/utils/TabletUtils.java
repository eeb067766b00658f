/*
 * Classifies the device as a tablet when its smallest screen width is at least 550 dp.
 */
package com.meltelio.android.onavoid.utils;

import android.content.Context;

import com.meltelio.android.common.utils.Logger;

public class TabletUtils {
    public static boolean isTablet(Context context) {
        int smallestScreenWidthDp =
                context.getResources().getConfiguration().smallestScreenWidthDp;
        Logger.dfmt("smallestScreenWidthDp=%s", smallestScreenWidthDp);
        // The smallest width does not change on rotation, so the result stays the same in portrait
        // and landscape.
        return smallestScreenWidthDp >= 550;
    }
}
