/*
 * Lets a named plugin supply query and body parameters and handle the sync result.
 */
package com.meltelio.android.common.client;

import java.util.Map;

public interface SyncClientPlugin {
	String getName();
	Map<String,String> getParameters();
	Map<String,String> getBodyParameters();
	void onSync(String result) throws Exception;
}
