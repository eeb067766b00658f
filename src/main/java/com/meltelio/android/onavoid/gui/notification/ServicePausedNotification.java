/*
 * Builds the ongoing notification shown while the VPN is paused; tapping it opens PreVpnActivity.
 * The large icon is the application icon drawn into a bitmap at the platform's large-icon size. If
 * the icon is not found or has no intrinsic size, the notification has no large icon.
 */
package com.meltelio.android.onavoid.gui.notification;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.gui.activity.PreVpnActivity;

public class ServicePausedNotification extends MeltelioNotification {
    public ServicePausedNotification(Context context) {
        super(NotificationIds.SERVICE_NOTIFICATION_ID, context);
    }

    @Override
    protected Notification buildNotification() {
        return getBuilder()
                .setContentTitle("VPN is paused")
                .setContentText("Tap to view statistics")
                .setSmallIcon(R.drawable.ic_notify_vpn_connected)
                .setLargeIcon(getLargeIcon(context))
                .setContentIntent(createPendingIntentFor(PreVpnActivity.class))
                .setOngoing(true)
                .build();
    }

    private Bitmap getLargeIcon(Context context) {
        Bitmap bitmap = null;
        try {
            Drawable icon = context.getPackageManager().getApplicationIcon(context.getPackageName());
            // Drawables without an intrinsic size report -1 and are skipped, which leaves the
            // bitmap null.
            if (icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0) {
                bitmap = cropToNotificationSize(icon);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(e);
        }
        return bitmap;
    }

    private Bitmap cropToNotificationSize(Drawable drawable) {
        int width = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int height = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        // Bounds cover the whole target size, so the icon is scaled to fill the bitmap rather than
        // clipped.
        drawable.setBounds(0, 0, width, height);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        drawable.draw(c);
        // Detaches the bitmap from the canvas once drawing is done.
        c.setBitmap(null);
        return result;
    }
}
