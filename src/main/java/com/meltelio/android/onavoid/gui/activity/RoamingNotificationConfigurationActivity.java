/*
 * Activity whose only visible content is a welcome dialog for roaming users, naming the local
 * country and offering a box to turn off roaming statistics. The dialog is built anew in each
 * onResume and dismissed in onPause, so it never outlives the visible activity and reappears when
 * the user returns.
 */
package com.meltelio.android.onavoid.gui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.MobileUtilsImpl;
import com.meltelio.android.onavoics.R;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;

public class RoamingNotificationConfigurationActivity extends Activity {

    /**
     * Holds the showing dialog between onResume and onPause; null otherwise.
     */
    private AlertDialog mDialog;

    public RoamingNotificationConfigurationActivity() {
        super();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.w("BUILDING DIALOG");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Have a great trip!");
        dialogBuilder.setIcon(R.drawable.launcher_icon);
        dialogBuilder.setMessage("Welcome to " + new MobileUtilsImpl
                (this).getLocalCountryName() + "!\n\nWhile you " +
                "roam, " +
                "Meltelio" +
                " " +
                "keeps your data bill safe with extra strict compression." +
                "\n\nAdditionally, we'll show you savings statistics periodically.");

        // CheckBox
        LayoutInflater adbInflater = LayoutInflater.from(this);
        // Inflated with a null parent because setView makes it the dialog's custom view.
        View checkBoxLayout = adbInflater.inflate(R.layout.checkbox_alert_layout, null);
        final CheckBox checkBox = (CheckBox) checkBoxLayout.findViewById(R.id.checkbox);
        checkBox.setText("Don't show me stats");
        // The box starts unchecked on every resume; an earlier choice is not read back.
        checkBox.setChecked(false);
        dialogBuilder.setView(checkBoxLayout);
        // Tapping OK stores the checkbox's answer and closes the whole activity, which exists only
        // to show this dialog.
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Only a checked box writes the setting, and it writes false; an unchecked box
                // leaves the stored value as it is.
                if (checkBox.isChecked()) {
                    SystemRepository.getInstance().setShouldShowRoamingStats(false);
                }
                RoamingNotificationConfigurationActivity.this.finish();
            }
        });
        mDialog = dialogBuilder.show();
    }

    @Override
    protected void onPause() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onPause();
    }

}
