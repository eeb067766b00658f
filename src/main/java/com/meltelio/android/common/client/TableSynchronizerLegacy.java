/*
 * Uploads a table's unsynced rows to the web API in one blocking POST and marks them synced only
 * after that request returns. syncTable reads the pending rows and picks the wire format from the
 * first row. It then builds a client for the table_sync action, with the table name and pid as
 * query parameters, and sends the body produced by one of the two serializers. An IOException
 * during the attempt is logged and leaves every row's status unchanged, so the same rows are sent
 * again on the next call.
 */
package com.meltelio.android.common.client;

import au.com.bytecode.opencsv.CSVWriter;

import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.storage.SyncableRow;
import com.meltelio.android.common.storage.SyncableTable;
import com.meltelio.android.common.utils.CsvUtils;
import com.meltelio.android.common.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class TableSynchronizerLegacy {

    public TableSynchronizerLegacy() {
    }

    /**
     * Attempt to sync all unsynced table rows to the server.
     * If succeeded: mark the rows as synced.
     * If failed: leave status as is
     */
    public void syncTable(SyncableTable tableToSync) {
        try {
            List<SyncableRow> rowsToSync = tableToSync.getAllUnsynchedRows();

            if (rowsToSync.size() == 0) {
                Logger.ifmt("SyncTable %s has no new rows to sync, will be skipped", tableToSync.getTableName());

            } else {
                Logger.ifmt("Attempting to sync %d rows from table '%s'", rowsToSync.size(), tableToSync.getTableName());

                // The first row's format is used for the whole batch, so all rows of one table are
                // expected to share it; the list is known to be non-empty at this point.
                SyncableRow.SerializationType serializationType = rowsToSync.get(0).getSerializationType();

                WebApiClient client = DaggerInjector.graph().get(WebApiClient.class)
                        .appendAppAction("table_sync")
                        .appendQuery("table_name", tableToSync.getTableName())
                        .appendPid();

                switch (serializationType) {
                    case CSV:
                        client
                                .addRequestHeader("Content-Type", "text/csv")
                                .setBody(serializeToGzippedCsv(rowsToSync))
                                .doBlocking("POST");
                        break;
                    case LEGACY_BINARY:
                        client
                                .setBase64Body(serializeToDeflatedLegacyBinaryFormat(rowsToSync))
                                .doBlocking("POST");
                        break;
                    default:
                        // Any other format throws a RuntimeException, which the IOException
                        // handler below does not catch, so it propagates to the caller.
                        throw new RuntimeException("should never reach here");
                }

                Logger.d("Marking data as synced");
                // Reached only if the POST call returned without throwing.
                tableToSync.markRowsSynced(rowsToSync);
            }
        } catch (IOException e) {
            Logger.e(e);
        }
    }

    private static byte[] serializeToGzippedCsv(List<SyncableRow> rowsToSync) throws IOException {
        return CsvUtils.serializeRowsToCsv(rowsToSync, new CsvUtils.CsvRowSerializer<SyncableRow>() {
            @Override
            public void writeInto(SyncableRow row, CSVWriter csvWriter) {
                // Each row becomes one CSV record, built from its web API fields with both
                // arguments passed as null.
                csvWriter.writeNext(row.getFieldsForWebApi(null, null));
            }
        }, true);
    }

    private static byte[] serializeToDeflatedLegacyBinaryFormat(List<SyncableRow> rowsToSync) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Closeable outermost = null;
        try {
            outermost = new DeflaterOutputStream(baos);
            outermost = new DataOutputStream((DeflaterOutputStream) outermost);
            DataOutputStream dos = (DataOutputStream) outermost;
            // The uncompressed stream starts with the row count as a 4-byte big-endian int, so 3
            // rows give 00 00 00 03, followed by each row's own serialized bytes in list order.
            dos.writeInt(rowsToSync.size());
            for (SyncableRow rowToSync : rowsToSync) {
                rowToSync.serialize(dos);
            }
        } finally {
            if (outermost != null) {
                // Closing the outer DataOutputStream also closes the DeflaterOutputStream, which
                // flushes the remaining compressed data into baos; toByteArray must come after
                // this or the output would be cut short.
                outermost.close();
            }
        }
        return baos.toByteArray();
    }

}
