/*
 * Helpers for trimming file extensions and limiting file permissions.
 */
package com.meltelio.android.onavoid.utils;

import java.io.File;

public class FileUtils {

    public static final String FILE_PREFIX = "file://";

    public static String removeExtension(String filepath) {
        final int lastIndex = filepath.lastIndexOf('.');
        // Example: "a/b.txt" gives "a/b". A dot in a directory name also counts, so "a.d/b" gives
        // "a".
        return lastIndex >= 0 ? filepath.substring(0, lastIndex) : filepath;
    }
    public static void makePrivate(File f)
    {
        boolean r, w, x;
        r = f.canRead();
        w = f.canWrite();
        x = f.canExecute();
        // Each permission is first cleared for everyone, then given back only to the owner, as it
        // was before.
        f.setReadable(false, false);
        f.setReadable(r, true);
        f.setWritable(false, false);
        f.setWritable(w, true);
        f.setExecutable(false, false);
        f.setExecutable(x, true);
    }
}
