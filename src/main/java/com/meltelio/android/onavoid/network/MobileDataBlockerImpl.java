/*
 * Toggles mobile data by rewriting the name of the current internet APN row in the Android
 * telephony carriers content provider. Each public method first resolves the active APN name
 * through one query helper. It returns early when no APN is found or when the name is already in
 * the wanted state. Otherwise it passes the old and new names to an update helper that matches
 * rows by the old name. No state is kept between calls, so the stored name is read afresh each
 * time.
 */
package com.meltelio.android.onavoid.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.meltelio.android.common.utils.Logger;

/**
 * Blocks mobile data by prefixing the active internet APN name with "MeltelioBlocked>" in the
 * telephony carriers table. The prefix is the only record of the blocked state, so all three
 * methods must test for the same string.
 */
public class MobileDataBlockerImpl implements MobileDataBlocker {

    private static final Uri CARRIER_CONTENT_PROVIDER_URI =
            Uri.parse("content://telephony/carriers");

    private final Context context;

    public MobileDataBlockerImpl(final Context context) {
        this.context = context;
    }

    @Override
    public boolean isMobileDataBlocked() {
        final String apn = getActiveInternetApn();
        Logger.i("apn=" + apn);
        if (apn == null) {
            Logger.w("No active APN found.");
            return false;
        }

        // The prefix is matched anywhere in the name, not only at the start.
        return apn.contains("MeltelioBlocked>");
    }

    @Override
    public boolean blockMobileData() {
        final String apn = getActiveInternetApn();
        Logger.i("apn=" + apn);
        if (apn == null) {
            Logger.w("No active APN found.");
            return false;
        }

        if (apn.contains("MeltelioBlocked>")) {
            Logger.w("APN is already blocked!");
            return true;
        }

        // For example, "internet" becomes "MeltelioBlocked>internet".
        final String blockedApn = "MeltelioBlocked>" + apn;
        Logger.i("blockedApn=" + blockedApn);

        // True only when the provider reports at least one changed row.
        return setActiveInternetApn(apn, blockedApn);
    }

    @Override
    public boolean unblockMobileData() {
        final String apn = getActiveInternetApn();
        Logger.i("apn=" + apn);
        if (apn == null) {
            Logger.w("No active APN found.");
            return false;
        }

        if (!apn.contains("MeltelioBlocked>")) {
            Logger.w("APN is already unblocked!");
            return true;
        }

        // For example, "MeltelioBlocked>internet" becomes "internet" again.
        final String unblockedApn = apn.substring("MeltelioBlocked>".length());
        Logger.i("unblockedApn=" + unblockedApn);

        // The substring assumes the prefix sits at the start, which holds for names produced by
        // blockMobileData.
        return setActiveInternetApn(apn, unblockedApn);
    }

    /**
     * Runs up to two queries. It first looks for current rows whose type contains "default" and
     * takes the first. Failing that, it takes any current row, but only when exactly one exists,
     * so two current non-default rows yield null. The cursor is closed on every path, and null
     * means no APN could be chosen.
     */
    private String getActiveInternetApn() {
        // first look for active APNs that support data services
        Cursor cursor = context.getContentResolver()
                .query(CARRIER_CONTENT_PROVIDER_URI,
                        new String[] {
                                "apn"
                        },
                        "current=1 and type like '%default%'",
                        null,
                        null);
        if (cursor != null && cursor.moveToFirst()) {
            final String activeApn = cursor.getString(0);
            cursor.close();
            return activeApn;
        }

        if (cursor != null) {
            cursor.close();
        }

        Logger.i("No default APN entries found.");

        cursor = context.getContentResolver()
                .query(CARRIER_CONTENT_PROVIDER_URI,
                        new String[] {
                                "apn"
                        },
                        "current=1",
                        null,
                        null);
        // A count other than one, including zero, falls through to the null result.
        if (cursor != null && cursor.getCount() == 1) {
            if (cursor.moveToFirst()) {
                final String activeApn = cursor.getString(0);
                cursor.close();
                return activeApn;
            }
        }

        Logger.w("No matching APN entries found.");
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * The selection matches every row whose apn equals curApn, not only the current one. Rows of
     * other carriers that share the same name are renamed as well.
     */
    private boolean setActiveInternetApn(final String curApn, final String newApnName) {
        final ContentValues values = new ContentValues();
        values.put("apn", newApnName);

        final int updated = this.context.getContentResolver()
                .update(CARRIER_CONTENT_PROVIDER_URI, values, "apn=?", new String[] {
                        curApn
                });
        Logger.i("updated=" + updated);

        return updated > 0;
    }
}
