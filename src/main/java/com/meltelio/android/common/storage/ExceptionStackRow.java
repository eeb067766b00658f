/*
 * Reads one stack frame of an exception from a cursor and writes it to a stream in a fixed order:
 * time/1000 as int, depth, then class, method and file names each as an int length followed by
 * bytes, then the line number.
 */
package com.meltelio.android.common.storage;

import android.database.Cursor;

import java.io.DataOutputStream;
import java.io.IOException;

public class ExceptionStackRow extends SyncableRow {
    private long time;
    private int depth;
    private String className;
    private String methodName;
    private String fileName;
    private int line;

    public ExceptionStackRow(Cursor c) {
        super(c);

        time = c.getLong(c.getColumnIndexOrThrow("time"));
        depth = c.getInt(c.getColumnIndexOrThrow("depth"));
        className = c.getString(c.getColumnIndexOrThrow("class_name"));
        methodName = c.getString(c.getColumnIndexOrThrow("method_name"));
        fileName = c.getString(c.getColumnIndexOrThrow("file_name"));
        line = c.getInt(c.getColumnIndexOrThrow("line"));
    }

    public void serialize(DataOutputStream output) throws IOException {
        output.writeInt((int) (time / 1000l));
        output.writeInt(depth);

        // writeBytes writes only the low byte of each char, so the length prefix counts chars and
        // equals the number of bytes written.
        output.writeInt(className.length());
        output.writeBytes(className);

        output.writeInt(methodName.length());
        output.writeBytes(methodName);

        output.writeInt(fileName.length());
        output.writeBytes(fileName);

        output.writeInt(line);
    }
}
