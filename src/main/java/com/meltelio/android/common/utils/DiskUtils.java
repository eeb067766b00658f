/*
 * File-system helpers for listing and sizing files under a directory, zipping a tree with entry
 * names relative to the root, and reading free and total space through StatFs. Listing, usage
 * reporting and zipping share getFilesRecursive with a depth limit of 4. getDirectorySize walks
 * the whole tree with no limit.
 */
package com.meltelio.android.common.utils;

import android.os.Build;
import android.os.StatFs;

import com.google.common.io.Files;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DiskUtils {
    /**
     * Produces one "path,length" line for each regular file, each ending in a newline; the walk
     * lists directories too, but they are skipped here.
     */
    public static String getDiskUsages(File directory) {
        StringBuilder result = new StringBuilder();
        for (File f : getFilesRecursive(directory, 4)) {
            if (f.isFile()) {
                result.append(f.getPath()+","+f.length()+"\n");
            }
        }
        return result.toString();
    }

    public static void zipDirectory(File root, File zipFileOut) throws IOException {
        String rootPrefix = Files.simplifyPath(root.getAbsolutePath());
        // The quoted prefix plus a slash is stripped from each file path, so with root /data/app
        // the file /data/app/logs/a.txt becomes the entry logs/a.txt. Both sides go through
        // simplifyPath so redundant separators or dot segments do not stop the prefix from
        // matching.
        String rootPrefixRegex = "^" + Pattern.quote(rootPrefix) + "/";
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileOut)));
        try {
            for (File f : getFilesRecursive(root, 4)) {
                // Only non-directories get entries, so empty directories do not appear in the
                // archive.
                if (!f.isDirectory()) {
                    String entryFilename = Files.simplifyPath(f.getAbsolutePath()).replaceFirst(rootPrefixRegex, ""); // make filenames relative to the root
                    zos.putNextEntry(new ZipEntry(entryFilename));
                    // Each file is read fully into memory before it is written to its entry.
                    zos.write(Files.toByteArray(f));
                    zos.closeEntry();
                }
            }
        } finally {
            // Closing finishes the archive and closes the underlying file stream, also when an
            // entry fails.
            zos.close();
        }
    }

    /**
     * Returns dir itself followed by its descendants in depth-first order, down to maxLevel levels
     * below dir. With a limit of 4, a file five levels down is left out.
     */
    public static List<File> getFilesRecursive(File dir, int maxLevel) {
        List<File> list = new ArrayList<>();
        getFilesRecursive(dir, maxLevel, list);
        return list;
    }

    private static void getFilesRecursive(File f, int maxLevel, List<File> fileList) {
        if (maxLevel >= 0) {
            fileList.add(f);
            // listFiles returns null for a regular file or an unreadable directory, which ends the
            // walk on that branch.
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) {
                    getFilesRecursive(child, maxLevel - 1, fileList);
                }
            }
        }
    }

    public static long getDirectorySize(final File directory) {
        long size = 0;
        // Unlike the helpers above, this traversal has no depth limit and adds up only regular
        // files.
        for (File file : Files.fileTreeTraverser().breadthFirstTraversal(directory)) {
            if(file.isFile()) {
                size += file.length();
            }
        }
        return size;
    }

    public static long getAvailableBytesOnDisk(File pathOnDisk) {
        long availableBytes = 0;

        StatFs stat;
        try {
            stat = new StatFs(pathOnDisk.getAbsolutePath());
        } catch (IllegalArgumentException e) {
            return availableBytes;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Before API 18 only block counts exist. Both factors are widened to long before
            // multiplying, because 3,000,000 blocks of 4096 bytes make 12,288,000,000, which is
            // beyond the int range.
            availableBytes = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        }
        else {
            availableBytes = stat.getAvailableBytes();
        }

        return availableBytes;
    }

    public static long getTotalBytesOnDisk(File pathOnDisk) {
        long totalBytes = 0;

        StatFs stat = new StatFs(pathOnDisk.getAbsolutePath());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Widened to long for the same reason as in getAvailableBytesOnDisk.
            totalBytes = (long) stat.getBlockCount() * (long) stat.getBlockSize();
        }
        else {
            totalBytes = stat.getTotalBytes();
        }

        return totalBytes;
    }
}
