/*
 * Stores events in the table named "analytics", reusing the storage behaviour of EventBaseTable;
 * its dependencies arrive through the injected constructor.
 */
package com.meltelio.android.common.storage;

import android.content.Context;

import com.google.gson.Gson;
import com.meltelio.android.common.DatabaseWrapper;

import javax.inject.Inject;

public class AnalyticsTable extends EventBaseTable {

	@Inject
	public AnalyticsTable(Context context, DatabaseWrapper dbWrapper, Gson gson) {
		super(context, dbWrapper, gson);
	}

	@Override
	public String getTableName() {
		return "analytics";
	}
}
