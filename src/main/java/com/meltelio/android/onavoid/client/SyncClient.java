package com.meltelio.android.onavoid.client;

import android.content.Context;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.meltelio.android.common.client.SavingsParser;
import com.meltelio.android.common.client.SyncClientInterface;
import com.meltelio.android.common.client.SyncClientPlugin;
import com.meltelio.android.common.client.WebApiClient;
import com.meltelio.android.common.storage.repository.interfaces.SyncClientRepositoryInterface;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.client.plugins.NotificationPlugin;
import com.meltelio.android.onavoid.storage.database.AppSavingsTable;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The client sync. One POST android/v3/client_sync?pid=..&last_sync_time=.. with the JSON body
 * {"plugins": {name: {body parameters}}} (each plugin's own query parameters are appended too)
 * gets back {"status": 1, "sync_time": ms, "trips": {...}, "plugins": {name: [payload, ...]}}:
 * the bytes the compression proxy counted for this device since last_sync_time, per trip, day and
 * app in SavingsParser's trips format. Those rows are added to the app_savings table, sync_time
 * becomes the last sync time sent next time, and each payload goes to its plugin's onSync.
 */
public class SyncClient implements SyncClientInterface {
    public static final String CLIENT_SYNC_ACTION = "client_sync";
    public static final String LAST_SYNC_TIME_PARAM = "last_sync_time";

    /**
     * One sync at a time in the process: two at once would both ask for the same period and add
     * its rows twice.
     */
    private static final Object syncLock = new Object();

    private final Provider<WebApiClient> webApiClientProvider;
    private final SyncClientRepositoryInterface repository;
    private final AppSavingsTable appSavingsTable;
    private final List<SyncClientPlugin> plugins;

    SyncClient(Provider<WebApiClient> webApiClientProvider,
               SyncClientRepositoryInterface repository,
               AppSavingsTable appSavingsTable,
               List<SyncClientPlugin> plugins) {
        this.webApiClientProvider = webApiClientProvider;
        this.repository = repository;
        this.appSavingsTable = appSavingsTable;
        this.plugins = plugins;
    }

    /**
     * Builds sync clients with this app's savings table and plugins.
     */
    public static class Factory {
        private final Context context;
        private final Provider<WebApiClient> webApiClientProvider;
        private final SyncClientRepositoryInterface repository;

        @Inject
        public Factory(Context context,
                       Provider<WebApiClient> webApiClientProvider,
                       SyncClientRepositoryInterface repository) {
            this.context = context;
            this.webApiClientProvider = webApiClientProvider;
            this.repository = repository;
        }

        public SyncClient create() {
            return new SyncClient(webApiClientProvider, repository,
                    AppSavingsTable.create(context),
                    ImmutableList.<SyncClientPlugin>of(new NotificationPlugin(context)));
        }
    }

    /**
     * Blocks until the savings are stored. False when the request failed, the server refused it
     * or its answer could not be read; nothing is stored then and the same period is asked for
     * next time. A plugin that fails to handle its payload does not fail the sync.
     */
    @Override
    public boolean sync() {
        synchronized (syncLock) {
            JSONObject responseJson;
            try {
                long lastSyncTime = repository.getLastSyncTime();
                Logger.dfmt("lastSyncTime=%d", lastSyncTime);
                WebApiClient client = webApiClientProvider.get()
                        .appendAndroidAction(CLIENT_SYNC_ACTION)
                        .appendPid()
                        .appendQuery(LAST_SYNC_TIME_PARAM, Long.toString(lastSyncTime));
                Map<String, Map<String, String>> pluginBodies = Maps.newLinkedHashMap();
                for (SyncClientPlugin plugin : plugins) {
                    client.appendQueryParameters(plugin.getParameters());
                    pluginBodies.put(plugin.getName(), plugin.getBodyParameters());
                }
                byte[] response = client
                        .setJsonBody(ImmutableMap.of("plugins", pluginBodies))
                        .doBlocking("POST");
                String responseString = new String(response, Charsets.UTF_8);
                responseJson = new JSONObject(responseString);
                if (responseJson.optInt("status") != 1) {
                    Logger.wfmt("client sync refused: %s", responseString);
                    return false;
                }
                long syncTime = responseJson.getLong("sync_time");
                List<SavingsParser.AppSavingsEntry> entries =
                        SavingsParser.appSavingsEntriesFromServerStatsResponse(responseString);
                Logger.ifmt("storing %d savings entries", entries.size());
                for (SavingsParser.AppSavingsEntry entry : entries) {
                    appSavingsTable.addAppSavingsEntry(entry.tripID, entry.dataPlanID, entry.date,
                            entry.appName, entry.bytesBefore, entry.bytesAfter);
                }
                repository.setLastSyncTime(syncTime);
            } catch (Exception e) {
                Logger.e(e, "client sync failed");
                return false;
            }
            handOutPluginPayloads(responseJson.optJSONObject("plugins"));
            return true;
        }
    }

    /**
     * Each payload is handed over as JSON text (a string payload as the string itself).
     */
    private void handOutPluginPayloads(JSONObject payloadsByPlugin) {
        if (payloadsByPlugin == null) {
            return;
        }
        for (SyncClientPlugin plugin : plugins) {
            JSONArray payloads = payloadsByPlugin.optJSONArray(plugin.getName());
            if (payloads == null) {
                continue;
            }
            for (int i = 0; i < payloads.length(); ++i) {
                Object payload = payloads.opt(i);
                try {
                    plugin.onSync(payload instanceof String ? (String) payload : String.valueOf(payload));
                } catch (Exception e) {
                    Logger.e(e, "plugin " + plugin.getName() + " failed on its payload");
                }
            }
        }
    }
}
