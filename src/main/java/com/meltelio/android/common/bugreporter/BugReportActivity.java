package com.meltelio.android.common.bugreporter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.R;
import com.meltelio.android.common.VersionInfo;
import com.meltelio.android.common.storage.Eventer;
import com.meltelio.android.common.utils.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.inject.Inject;

/**
 * Shows a bug report (its attachments and screenshot), lets the user describe the problem and
 * sends the description with the attachments by email to support. The report arrives as the
 * Serializable extra "report"; without one the screen says the report could not be made and
 * closes.
 *
 * <p>The attachments are handed to the email app as content: Uris of a FileProvider with the
 * authority "&lt;package&gt;.bugreports", which the manifest declares over the bug reports folder.
 */
public class BugReportActivity extends Activity {

    private static final String EXTRA_REPORT = "report";
    private static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".bugreports";

    @Inject Eventer eventer;

    private BugReport report;
    private EditText descriptionView;

    /**
     * Makes a report of the given activity as it is now (its screenshot and the app state) and
     * returns the intent that opens it here. If the report cannot be made, the intent carries no
     * report and the screen tells the user so.
     */
    public static Intent createIntent(BugReporter bugReporter, Eventer eventer, Activity activity) {
        Intent intent = new Intent(activity, BugReportActivity.class);
        try {
            BugReport report = bugReporter.createBugReport(takeScreenshot(activity), activity);
            intent.putExtra(EXTRA_REPORT, report);
            eventer.addEvent("bug_report_created", ImmutableMap.of(
                    "activity", activity.getClass().getSimpleName(),
                    "has_screenshot", report.getScreenshotFile().isPresent()));
        } catch (Exception e) {
            Logger.e(e, "Could not create the bug report");
            eventer.addEvent("bug_report_creation_failed", ImmutableMap.of(
                    "activity", activity.getClass().getSimpleName()));
        }
        return intent;
    }

    /**
     * The intent that opens a report made earlier, such as one made after a shake.
     */
    public static Intent createIntent(Context context, BugReport report) {
        return new Intent(context, BugReportActivity.class).putExtra(EXTRA_REPORT, report);
    }

    /**
     * Draws the activity's window into a bitmap; null when the window has no size yet or the
     * bitmap does not fit in memory.
     */
    private static Bitmap takeScreenshot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return null;
        }
        try {
            Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screenshot));
            return screenshot;
        } catch (OutOfMemoryError e) {
            Logger.w("Not enough memory for the screenshot");
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DaggerInjector.inject(this);
        super.onCreate(savedInstanceState);

        report = (BugReport) getIntent().getSerializableExtra(EXTRA_REPORT);
        if (report == null) {
            Toast.makeText(this, R.string.bug_report_creation_fail, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.bug_report_activity);
        descriptionView = (EditText) findViewById(R.id.bug_description);
        descriptionView.setText(report.getDescription());

        StringBuilder attachments = new StringBuilder(getString(R.string.bug_report_policy));
        attachments.append("\n\n").append(getString(R.string.bug_report_attachments));
        for (File file : attachmentFiles()) {
            attachments.append("\n").append(file.getName());
        }
        ((TextView) findViewById(R.id.explanation)).setText(attachments);

        ImageView screenshotView = (ImageView) findViewById(R.id.image_picker_thumbnail_image);
        Optional<File> screenshot = report.getScreenshotFile();
        Bitmap thumbnail = screenshot.isPresent() ? decodeThumbnail(screenshot.get()) : null;
        if (thumbnail != null) {
            screenshotView.setImageBitmap(thumbnail);
            screenshotView.setVisibility(View.VISIBLE);
        } else {
            screenshotView.setVisibility(View.GONE);
        }

        findViewById(R.id.up_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String description = descriptionView.getText().toString().trim();
        if (description.isEmpty()) {
            Toast.makeText(this, R.string.bug_report_please_enter_text, Toast.LENGTH_SHORT).show();
            return;
        }
        report.setDescription(description);

        ArrayList<Uri> attachments = new ArrayList<Uri>();
        for (File file : attachmentFiles()) {
            attachments.add(FileProvider.getUriForFile(this, getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX, file));
        }
        Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.support_email_address) })
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.bug_report_email_subject_fmt,
                        getString(R.string.app_name), VersionInfo.instance().getSimpleVersion()))
                .putExtra(Intent.EXTRA_TEXT, description)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(email);
        } catch (ActivityNotFoundException e) {
            Logger.e(e, "No app sends email");
            Toast.makeText(this, R.string.no_email_client, Toast.LENGTH_LONG).show();
            return;
        }
        eventer.addEvent("bug_report_sent", ImmutableMap.of("attachments", attachments.size()));
        finish();
    }

    /**
     * The app state file, then the screenshot if there is one.
     */
    private ArrayList<File> attachmentFiles() {
        ArrayList<File> files = new ArrayList<File>();
        files.add(report.getAppStateFile());
        if (report.getScreenshotFile().isPresent()) {
            files.add(report.getScreenshotFile().get());
        }
        return files;
    }

    /**
     * A copy scaled down by a power of two to at most about 512 pixels on its longer side; null if
     * the file cannot be read or decoded.
     */
    private static Bitmap decodeThumbnail(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(file, bounds);
        int sampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > 512) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return decode(file, options);
    }

    private static Bitmap decode(File file, BitmapFactory.Options options) {
        InputStream input = null;
        try {
            input = new BufferedInputStream(new FileInputStream(file));
            return BitmapFactory.decodeStream(input, null, options);
        } catch (IOException e) {
            Logger.e(e, "Could not read " + file);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Logger.e(e);
                }
            }
        }
    }
}
