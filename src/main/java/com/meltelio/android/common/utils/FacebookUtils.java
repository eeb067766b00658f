/*
 * Reads this device's attribution ID from the content provider at ATTRIBUTION_ID_CONTENT_URI and
 * returns it as an Optional. A missing provider, an empty result or any Exception gives absent. A
 * Guava Closer closes the cursor on every path.
 */
package com.meltelio.android.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.base.Optional;
import com.google.common.io.Closer;

import javax.inject.Inject;

public class FacebookUtils {
    private static final Uri ATTRIBUTION_ID_CONTENT_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");

    private Context context;

    @Inject
    public FacebookUtils(Context context) {
        this.context = context;
    }

    /**
     * @return The Facebook attribution_id of this device
     */
    public Optional<String> getAttributionId() {
        try {
            Closer closer = Closer.create();
            try {
                ContentResolver contentResolver = this.context.getContentResolver();
                String[] projection = { "aid" };
                // query can return null when no provider answers the URI, and the null check below
                // handles that case.
                Cursor c = closer.register(contentResolver.query(ATTRIBUTION_ID_CONTENT_URI, projection, null, null, null));
                if (null != c && c.moveToFirst()) {
                    String columnName = "aid";
                    // A missing aid column gives index -1, and the outer catch turns the resulting
                    // cursor error into absent.
                    String attributionId = c.getString(c.getColumnIndex(columnName));
                    return Optional.fromNullable(attributionId);
                }
                else {
                    Logger.w("No Facebook attribution ID found.");
                    return Optional.<String> absent();
                }
            } catch (Throwable t) {
                // rethrow records the throwable so that close() can attach any failure while
                // closing as suppressed, then rethrows it.
                throw closer.rethrow(t);
            } finally {
                closer.close();
            }
        }
        catch(Exception e) {
            // Exceptions rethrown from the inner block end here as absent, but Errors pass
            // through.
            Logger.e(e, "getAttributionId() failed");
            return Optional.<String> absent();
        }
    }
}
