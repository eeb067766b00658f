/*
 * Reads one exception row (time, name, message) from a cursor and writes it to a stream as int
 * seconds followed by the length-prefixed name and message; a null message is written as empty.
 */
package com.meltelio.android.common.storage;

import android.database.Cursor;

import java.io.DataOutputStream;
import java.io.IOException;

public class ExceptionRow extends SyncableRow {
    private long time;
    private String name;
    private String message;

    public ExceptionRow(Cursor cursor) {
        super(cursor);

        time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
        name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        message = cursor.getString(cursor.getColumnIndexOrThrow("message"));

        if (message == null) {
            message = "";
        }
    }

    public void serialize(DataOutputStream output) throws IOException {
        // time is divided by 1000 and truncated to int, so 1500 becomes 1.
        output.writeInt((int) (time / 1000l));

        output.writeInt(name.length());
        output.writeBytes(name);

        output.writeInt(message.length());
        output.writeBytes(message);
    }
}
