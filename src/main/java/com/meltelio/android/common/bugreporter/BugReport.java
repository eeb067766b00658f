package com.meltelio.android.common.bugreporter;

import android.net.Uri;

import com.google.common.base.Optional;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * One bug report: the files BugReporter saved (the app state text, and the screenshot when there
 * was one), when it was made, and the user's description. It travels between screens as the
 * Serializable intent extra "report"; each screen then holds its own copy.
 */
public class BugReport implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long creationTimeMs;
    private final String appStateFilePath;
    // null when the report has no screenshot.
    private final String screenshotFilePath;
    private String description = "";

    public BugReport(long creationTimeMs, File appStateFile, Optional<File> screenshotFile) {
        this.creationTimeMs = creationTimeMs;
        this.appStateFilePath = appStateFile.getAbsolutePath();
        this.screenshotFilePath = screenshotFile.isPresent() ? screenshotFile.get().getAbsolutePath() : null;
    }

    public long getCreationTimeMs() {
        return creationTimeMs;
    }

    public File getAppStateFile() {
        return new File(appStateFilePath);
    }

    public Optional<File> getScreenshotFile() {
        return screenshotFilePath == null ? Optional.<File>absent() : Optional.of(new File(screenshotFilePath));
    }

    /**
     * file:// Uris of the app state file and then the screenshot, if any.
     */
    public ArrayList<Uri> getAttachmentUris() {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.fromFile(getAppStateFile()));
        if (screenshotFilePath != null) {
            uris.add(Uri.fromFile(new File(screenshotFilePath)));
        }
        return uris;
    }

    /**
     * The text the user wrote; empty until set.
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
