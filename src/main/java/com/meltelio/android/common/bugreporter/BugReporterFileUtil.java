package com.meltelio.android.common.bugreporter;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.common.base.Charsets;
import com.google.common.io.Closer;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.inject.Inject;

/**
 * Writes the files of bug reports into the folder "bugreports" of the app's cache directory.
 */
public class BugReporterFileUtil {

    private static final String BUG_REPORTS_DIRECTORY_NAME = "bugreports";

    private final Context context;

    @Inject
    public BugReporterFileUtil(Context context) {
        this.context = context;
    }

    /**
     * The folder is created if it is missing.
     */
    public File getBugReportsDirectory() throws IOException {
        File directory = new File(context.getCacheDir(), BUG_REPORTS_DIRECTORY_NAME);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create " + directory);
        }
        return directory;
    }

    /**
     * Writes the bitmap as a PNG, replacing a file of the same name.
     */
    public File saveBitmap(Bitmap bitmap, String fileName) throws IOException {
        File file = new File(getBugReportsDirectory(), fileName);
        Closer closer = Closer.create();
        try {
            FileOutputStream outputStream = closer.register(new FileOutputStream(file));
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                throw new IOException("Could not write the bitmap to " + file);
            }
        } catch (Throwable e) {
            throw closer.rethrow(e);
        } finally {
            closer.close();
        }
        return file;
    }

    /**
     * Writes the text in UTF-8, replacing a file of the same name.
     */
    public File saveText(String text, String fileName) throws IOException {
        File file = new File(getBugReportsDirectory(), fileName);
        Files.write(text, file, Charsets.UTF_8);
        return file;
    }
}
