package com.meltelio.android.common.client;

import android.net.Uri;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.MarauderConst;
import com.meltelio.marauder.MarauderEvent;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import org.joda.time.Instant;

/**
 * Sends events to the event back end (Marauder) through the web API client stack. The endpoint is,
 * in this order: the override URL given to the factory, the override URL stored in the settings
 * (set at registration), or the web API URL with the path android/v3/marauder_events.
 */
public class MeltelioMarauderClient {
    public static final String EVENTS_ACTION = "marauder_events";

    private final Provider<WebApiClient> webApiClientProvider;
    private final WebApiClient.Factory webApiClientFactory;
    private final CommonSettings commonSettings;
    private final MarauderConst marauderConst;
    private final Optional<String> overrideUrl;

    private MeltelioMarauderClient(Provider<WebApiClient> webApiClientProvider,
                                   WebApiClient.Factory webApiClientFactory,
                                   CommonSettings commonSettings,
                                   MarauderConst marauderConst,
                                   Optional<String> overrideUrl) {
        this.webApiClientProvider = webApiClientProvider;
        this.webApiClientFactory = webApiClientFactory;
        this.commonSettings = commonSettings;
        this.marauderConst = marauderConst;
        this.overrideUrl = overrideUrl;
    }

    /**
     * Builds clients; each client may be pointed at its own endpoint.
     */
    public static class Factory {
        private final Provider<WebApiClient> webApiClientProvider;
        private final WebApiClient.Factory webApiClientFactory;
        private final CommonSettings commonSettings;
        private final MarauderConst marauderConst;

        @Inject
        public Factory(Provider<WebApiClient> webApiClientProvider,
                       WebApiClient.Factory webApiClientFactory,
                       CommonSettings commonSettings,
                       MarauderConst marauderConst) {
            this.webApiClientProvider = webApiClientProvider;
            this.webApiClientFactory = webApiClientFactory;
            this.commonSettings = commonSettings;
            this.marauderConst = marauderConst;
        }

        /**
         * @param overrideUrl full endpoint URL to send to; null or empty means the endpoint is
         *                    chosen at each send from the settings.
         */
        public MeltelioMarauderClient create(String overrideUrl) {
            return new MeltelioMarauderClient(webApiClientProvider, webApiClientFactory,
                    commonSettings, marauderConst,
                    Optional.fromNullable(Strings.emptyToNull(overrideUrl)));
        }
    }

    public MarauderEvent createMarauderEvent(String name, Instant timestamp, Map<String, ?> extra) {
        return new MarauderEvent(name, timestamp.getMillis(), extra);
    }

    /**
     * Sends the events in one blocking POST with the JSON body
     * {"app": app name, "events": [event, ...]}. Returns when the server answers 200; anything
     * else throws IOException. An empty list sends nothing.
     */
    public void sendEvents(List<MarauderEvent> events) throws IOException {
        if (events.isEmpty()) {
            return;
        }
        List<Map<String, Object>> eventMaps = Lists.newArrayListWithCapacity(events.size());
        for (MarauderEvent event : events) {
            eventMaps.add(event.toJsonMap());
        }
        Logger.dfmt("sending %d events", events.size());
        newRequest()
                .appendPid()
                .setJsonBody(ImmutableMap.of(
                        "app", marauderConst.appName,
                        "events", eventMaps))
                .doBlocking("POST");
    }

    /**
     * The settings are read at each send, so an override stored by a later registration applies
     * to clients made before it.
     */
    private WebApiClient newRequest() {
        Optional<String> url = overrideUrl;
        if (!url.isPresent()) {
            url = commonSettings.marauderOverrideURL().get();
        }
        if (url.isPresent() && !url.get().isEmpty()) {
            return webApiClientFactory.create(Uri.parse(url.get()));
        }
        return webApiClientProvider.get().appendAndroidAction(EVENTS_ACTION);
    }
}
