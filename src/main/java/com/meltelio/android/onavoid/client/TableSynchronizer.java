/*
 * Uploads a table's unsynced rows to the table_sync service and marks them synced only after the
 * server confirms. syncTable reads the rows and compresses them with createSyncBuffer. It posts
 * them with the table name as a parameter and checks the JSON status with getStatusFromResponse.
 * An empty table sends nothing. A status other than 1 leaves the rows unsynced without throwing.
 */
package com.meltelio.android.onavoid.client;

import android.content.Context;

import com.meltelio.android.common.client.IdentifiableClient;
import com.meltelio.android.common.storage.SyncableRow;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.storage.database.SyncableTable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;

public class TableSynchronizer extends IdentifiableClient {
	
	public TableSynchronizer(final Context context) {
		super(context);
	}
	
	public void syncTable(final SyncableTable tableToSync) throws Exception {
		final List<SyncableRow> rowsToSync = tableToSync.getUnsyncedRows();
		
		if (rowsToSync.size() == 0) {
			Logger.ifmt("SyncTable %s has no new rows to sync, will be skipped", tableToSync.getTableName());
		} else {
			Logger.ifmt("Attempting to sync %d rows from table '%s'", rowsToSync.size(), tableToSync.getTableName());
			final byte[] syncData = TableSynchronizer.createSyncBuffer(rowsToSync);
			Logger.i("syncData.length=" + syncData.length);
			
			try {
				final Map<String, String> params = new HashMap<String, String>();
				params.put("table_name", tableToSync.getTableName());
				
				final byte[] responseData = this.post("table_sync", params, syncData);
				final boolean success = this.getStatusFromResponse(responseData);
				
				Logger.i("success=" + success);
				
				if (success) {
					Logger.i("Marking data as synced...");
					// The list passed here is the same one that was serialized and sent.
					tableToSync.markRowsSynced(rowsToSync);
				} else {
					Logger.w("NOT marking data as synced...");
				}
			} catch (IOException e) {
				e.printStackTrace();
				Logger.i("NOT marking data as synced...");
				throw e;
			}
		}
	}
	
	
	/**
	 * Creates a deflate-compressed buffer of the given rows to be synchronized:
	 * the row count followed by each serialized row.
	 */
	private static byte[] createSyncBuffer(final List<SyncableRow> rowsToSync) throws IOException {
		
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DeflaterOutputStream zos = new DeflaterOutputStream(baos);
		final DataOutputStream dos = new DataOutputStream(zos);
		// A 4-byte big-endian row count comes first, so the reader knows how many serialized rows
		// follow.
		dos.writeInt(rowsToSync.size());
		for (final SyncableRow row : rowsToSync) {
			row.serialize(dos);
		}
		
		// Order matters: flushing dos pushes its buffered bytes into the deflater, and closing zos
		// finishes the deflate stream and writes its trailer. Reading baos before the close would
		// give a truncated stream.
		dos.flush();
		zos.close();
		baos.flush();
		
		return baos.toByteArray();
	}
	
	
	private boolean getStatusFromResponse(final byte[] responseData) throws Exception {
		// A reply without an integer status throws JSONException rather than returning false.
		return (new JSONObject(new String(responseData, "latin1"))).getInt("status") == 1;
	}
}
