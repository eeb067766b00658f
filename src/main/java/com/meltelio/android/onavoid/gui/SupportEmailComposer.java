/*
 * Opens an email to the support address taken from resources, with the given subject and a body
 * that holds the application state between marker lines.
 */
package com.meltelio.android.onavoid.gui;

import android.content.Context;

import com.meltelio.android.common.utils.EmailUtils;
import com.meltelio.android.common.utils.SystemUtils;
import com.meltelio.android.onavoics.R;

public class SupportEmailComposer {
    private final Context context;

    public SupportEmailComposer(Context context) {
        this.context = context;
    }

    public void sendFeedbackEmail(String subject) {
        String[] toAddresses = new String[]{context.getString(R.string.support_email_address)};
        EmailUtils.sendEmail(context, toAddresses, subject, formatBody());
    }

    private String formatBody() {
        return String.format("\n\n--- additional support information ---\n%s\n--------------------------------------\n",
                Obfuscater.obfuscate(SystemUtils.getApplicationState(context)));
    }
}
