package com.meltelio.android.onavoid.profile;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.meltelio.android.onavoics.R;

/**
 * Returns the default app icon to use if we don't have an icon for the specific package name.
 */
public class DefaultIcon {


    /**
     * Get the default icon to use as the app icon if we cannot get the app icon for the app (if the app was removed)
     */

    public static Drawable getDefaultAppIcon(Context context) {
        // Resolved through the given context's resources, so the drawable follows that context's
        // configuration; context must be non-null.
        return context.getResources().getDrawable(R.drawable.android_general_icon);
    }
}
