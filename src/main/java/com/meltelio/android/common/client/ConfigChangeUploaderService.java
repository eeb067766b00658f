package com.meltelio.android.common.client;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.utils.Logger;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Uploads configuration changes (for example accepted terms of service, or the research opt-out)
 * to the web API. Changes are queued in the private "config_changes" SharedPreferences file, one
 * entry per key holding the value as JSON, so a newer value for a key replaces an older one that
 * has not been sent yet. An entry is removed only after the server answered 200 for it; failed
 * entries wait for the next attemptToUpload.
 */
public class ConfigChangeUploaderService extends IntentService {
    public static final String CONFIG_CHANGE_ACTION = "config_change";
    private static final String PREFERENCES_NAME = "config_changes";
    private static final Gson gson = new Gson();
    private static final Object queueLock = new Object();

    @Inject
    Provider<WebApiClient> webApiClientProvider;

    public ConfigChangeUploaderService() {
        super("ConfigChangeUploaderService");
    }

    /**
     * Queues a change and starts an upload attempt.
     *
     * @param value a Boolean or a map of strings, encoded as JSON
     */
    public static void enqueueConfigChange(Context context, String key, Object value) {
        Logger.dfmt("key=%s, value=%s", key, value);
        synchronized (queueLock) {
            preferences(context).edit().putString(key, gson.toJson(value)).commit();
        }
        attemptToUpload(context);
    }

    /**
     * Starts the service, which sends every queued change.
     */
    public static void attemptToUpload(Context context) {
        context.startService(new Intent(context, ConfigChangeUploaderService.class));
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate() {
        DaggerInjector.inject(this);
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Map<String, ?> pending;
        synchronized (queueLock) {
            pending = ImmutableMap.copyOf(preferences(this).getAll());
        }
        Logger.dfmt("%d config changes pending", pending.size());
        for (Map.Entry<String, ?> entry : pending.entrySet()) {
            String key = entry.getKey();
            String jsonValue = (String) entry.getValue();
            try {
                upload(key, jsonValue);
            } catch (IOException e) {
                Logger.e(e, "failed to upload config change " + key);
                continue;
            }
            synchronized (queueLock) {
                // A value queued while this one was on its way stays queued.
                SharedPreferences preferences = preferences(this);
                if (jsonValue.equals(preferences.getString(key, null))) {
                    preferences.edit().remove(key).commit();
                }
            }
        }
    }

    /**
     * POST android/v3/config_change with the JSON body {"key": key, "value": value}.
     */
    private void upload(String key, String jsonValue) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("key", key);
        body.add("value", new JsonParser().parse(jsonValue));
        webApiClientProvider.get()
                .appendAndroidAction(CONFIG_CHANGE_ACTION)
                .appendPid()
                .setJsonBody(body)
                .doBlocking("POST");
        Logger.ifmt("uploaded config change %s=%s", key, jsonValue);
    }
}
