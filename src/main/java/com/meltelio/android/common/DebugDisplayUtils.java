package com.meltelio.android.common;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.service.experiment.ExperimentStorage;
import com.meltelio.android.common.service.experiment.QEExperiment;
import com.meltelio.android.common.storage.CommonSettings;

import java.util.Map;

/**
 * Shows internal debugging information (the client's public id, the stored experiments) in plain
 * dialogs, for the internal settings screen.
 */
public class DebugDisplayUtils {

    /**
     * Shows the public id ("pid") the server knows this client by.
     */
    public static void displayPid(CommonSettings commonSettings, Activity activity) {
        String publicId = commonSettings.identity().get().publicId;
        showDialog(activity, "PID", publicId);
    }

    /**
     * Shows every stored experiment by name, each followed by its fields as JSON.
     */
    public static void displayExperiments(ExperimentStorage experimentStorage, Activity activity) {
        ImmutableMap<String, QEExperiment> experiments = experimentStorage.getExperiments();
        String message;
        if (experiments.isEmpty()) {
            message = "No experiments stored";
        } else {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, QEExperiment> entry : experiments.entrySet()) {
                if (builder.length() > 0) {
                    builder.append("\n\n");
                }
                builder.append(entry.getKey()).append(":\n").append(entry.getValue());
            }
            message = builder.toString();
        }
        showDialog(activity, String.format("Experiments (%d)", experiments.size()), message);
    }

    private static void showDialog(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
