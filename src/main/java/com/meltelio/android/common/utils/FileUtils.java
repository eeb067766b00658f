/*
 * Helpers that remove the last extension from a name and limit a file's permissions to its owner.
 */
package com.meltelio.android.common.utils;

import java.io.File;

public class FileUtils {


    public static String removeExtension(String str) {
        int lastDotIndex = str.lastIndexOf('.');
        // Cuts at the last dot: "a.tar.gz" gives "a.tar", and a name with no dot comes back
        // unchanged.
        return (lastDotIndex >= 0) ? str.substring(0, lastDotIndex) : str;
    }

    public static final String FILE_PREFIX = "file://";

    public static void makePrivate(File file) {
        // keep the current permissions, but for the owner only
        boolean readable = file.canRead();
        boolean writeable = file.canWrite();
        boolean executable = file.canExecute();
        // Each pair first clears the permission for everyone, then grants the saved value to the
        // owner only, so a file that was readable stays readable for its owner.
        file.setReadable(false, false);
        file.setReadable(readable, true);
        file.setWritable(false, false);
        file.setWritable(writeable, true);
        file.setExecutable(false, false);
        file.setExecutable(executable, true);
    }

}
