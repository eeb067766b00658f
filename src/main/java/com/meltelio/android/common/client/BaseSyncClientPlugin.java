package com.meltelio.android.common.client;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * A sync client plugin with a fixed name that sends no parameters of its own; subclasses only
 * handle what the server returns for them in onSync.
 */
public abstract class BaseSyncClientPlugin implements SyncClientPlugin {
    private final String name;

    public BaseSyncClientPlugin(String name) {
        this.name = name;
    }

    /**
     * The name the server files this plugin's payloads under.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Extra query parameters for the sync request; none by default.
     */
    @Override
    public Map<String, String> getParameters() {
        return ImmutableMap.of();
    }

    /**
     * Parameters sent for this plugin in the sync request's body; none by default.
     */
    @Override
    public Map<String, String> getBodyParameters() {
        return ImmutableMap.of();
    }
}
