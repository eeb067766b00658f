/*
 * Supplies the sync scheduler base class with its client, its two syncable tables (error counters
 * and analytics) and the upload parameters for them. The error-counter table is built before
 * super.onCreate() and the sync client after it. getTables and getUploadParams dereference
 * errorCounterTable and the injected analyticsTable, so they need onCreate to have run and
 * injection to have filled the fields.
 */
package com.meltelio.android.onavoid.service;

import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.client.SyncClientInterface;
import com.meltelio.android.common.service.TableSyncParams;
import com.meltelio.android.common.service.TableSyncSchedulerService;
import com.meltelio.android.common.storage.AnalyticsTable;
import com.meltelio.android.common.storage.SyncableTable;
import com.meltelio.android.onavoid.client.SyncClient;
import com.meltelio.android.onavoid.storage.database.ErrorCounterTable;
import com.meltelio.android.onavoid.storage.database.ExtendDatabaseWrapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.inject.Inject;

public class ExtendTableSyncSchedulerService extends TableSyncSchedulerService {

	
	
	/**
	 * Package-private so the injection adapter can assign them directly; they stay null until
	 * injection runs.
	 */
	@Inject SyncClient.Factory syncClientFactory;
	@Inject AnalyticsTable analyticsTable;
	
	/**
	 * Both stay null until onCreate runs.
	 */
	private SyncClient syncClient;
	private ErrorCounterTable errorCounterTable;
	
	@Inject
	public ExtendTableSyncSchedulerService(){
		super("ExtendTableSyncSchedulerService");
		
	}
	
	@Override
	public void onCreate(){
		errorCounterTable = ErrorCounterTable.create(getApplicationContext(),ExtendDatabaseWrapper.getInstance());
		super.onCreate();
		syncClient = syncClientFactory.create();
	}
	
	@Override
	protected SyncClientInterface getSyncClient() {
		return syncClient;
	}
	
	/**
	 * Keyed by each table's own name; Guava's ImmutableMap builder throws on build() if the two
	 * tables report the same name.
	 */
	protected Map<String, SyncableTable> getTables(){
	    return ImmutableMap.<String, SyncableTable>builder()
	    		.put(errorCounterTable.getTableName(), errorCounterTable)
	            .put(analyticsTable.getTableName(), analyticsTable).build();
	}

	@Override
	protected TableSyncParams getUploadParams() throws IOException {

	    // Both tables get identical flags; the list order below is analytics first, then errors.
	    TableSyncParams.IndividualTableParams analytics = new TableSyncParams.IndividualTableParams(analyticsTable.getTableName(), true, false);
	    TableSyncParams.IndividualTableParams errors = new TableSyncParams.IndividualTableParams(errorCounterTable.getTableName(), true, false);
	
	    TableSyncParams p = new TableSyncParams();
	    p.status = 1;
	    // Milliseconds since the epoch at the moment the parameters are built.
	    p.timestamp = new Date().getTime();
	    p.tables = Arrays.asList(analytics,errors);
	
	    return p;		
	}

	
}
