package com.meltelio.android.common.bugreporter;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.SystemUtils;

import java.io.File;

/**
 * Creates bug reports: it saves the screenshot and a text of the application state through
 * BugReporterFileUtil and returns a BugReport naming the saved files. Provided as a singleton by
 * CommonModule.
 */
public class BugReporter {

    private final Context context;
    private final ListeningExecutorService backgroundExecutorService;
    private final ListeningExecutorService uiExecutorService;
    private final Eventer eventer;
    private final BugReporterFileUtil bugReporterFileUtil;

    public BugReporter(Context context,
                       ListeningExecutorService backgroundExecutorService,
                       ListeningExecutorService uiExecutorService,
                       Eventer eventer,
                       BugReporterFileUtil bugReporterFileUtil) {
        this.context = context;
        this.backgroundExecutorService = backgroundExecutorService;
        this.uiExecutorService = uiExecutorService;
        this.eventer = eventer;
        this.bugReporterFileUtil = bugReporterFileUtil;
    }

    /**
     * Blocks on file writes, so it should run off the main thread. A null screenshot gives a
     * report without one. The files are named after the creation time in milliseconds, e.g.
     * app_state_1400000000000.txt and screenshot_1400000000000.png. Throws if a file cannot be
     * written. The application state is read with the given (caller's) context.
     */
    public BugReport createBugReport(Bitmap screenshot, Context activityContext) throws Exception {
        long creationTimeMs = System.currentTimeMillis();
        File appStateFile = bugReporterFileUtil.saveText(SystemUtils.getApplicationState(activityContext),
                "app_state_" + creationTimeMs + ".txt");
        Optional<File> screenshotFile = Optional.absent();
        if (screenshot != null) {
            screenshotFile = Optional.of(bugReporterFileUtil.saveBitmap(screenshot,
                    "screenshot_" + creationTimeMs + ".png"));
        }
        Logger.dfmt("Created bug report, app state=%s, screenshot=%s", appStateFile, screenshotFile);
        return new BugReport(creationTimeMs, appStateFile, screenshotFile);
    }
}
