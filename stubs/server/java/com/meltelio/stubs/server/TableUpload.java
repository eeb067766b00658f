// Stand-in for the app's back end, written for this project: one table upload as the stand-in
// stores it from app/v2/table_sync.
package com.meltelio.stubs.server;

import java.util.Collections;
import java.util.List;

/**
 * The rows of one table_sync request. A CSV upload (text/csv, gzipped) gives its rows as lists of
 * fields; a binary upload (base64 of a deflated row count and rows) gives the count and the row
 * bytes, whose layout belongs to the table.
 */
public final class TableUpload {
    public final String pid;
    public final String tableName;
    public final int rowCount;
    public final List<List<String>> csvRows;
    private final byte[] binaryRows;

    TableUpload(String pid, String tableName, List<List<String>> csvRows) {
        this.pid = pid;
        this.tableName = tableName;
        this.rowCount = csvRows.size();
        this.csvRows = Collections.unmodifiableList(csvRows);
        this.binaryRows = null;
    }

    TableUpload(String pid, String tableName, int rowCount, byte[] binaryRows) {
        this.pid = pid;
        this.tableName = tableName;
        this.rowCount = rowCount;
        this.csvRows = Collections.emptyList();
        this.binaryRows = binaryRows.clone();
    }

    public boolean isBinary() {
        return binaryRows != null;
    }

    /**
     * The inflated bytes after the row count, or null for a CSV upload.
     */
    public byte[] getBinaryRows() {
        return binaryRows == null ? null : binaryRows.clone();
    }

    @Override
    public String toString() {
        return "TableUpload{pid=" + pid + ", table=" + tableName + ", rows=" + rowCount
                + (isBinary() ? ", binary" : ", csv") + "}";
    }
}
