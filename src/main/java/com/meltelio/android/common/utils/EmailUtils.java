package com.meltelio.android.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands emails to the user's email app for sending.
 */
public class EmailUtils {
    /**
     * Opens a new email, filled in with the addresses, subject and body, in an email app; the user
     * sends it from there.
     *
     * @throws android.content.ActivityNotFoundException if no email app is installed
     */
    public static void sendEmail(Context context, String[] toAddresses, String subject,
                                 String body) {
        // The mailto: data limits the choice to email apps. The addresses also go in EXTRA_EMAIL,
        // since some apps read them only from there.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, toAddresses)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(intent);
    }
}
