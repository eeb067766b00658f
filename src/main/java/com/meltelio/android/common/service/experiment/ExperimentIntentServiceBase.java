package com.meltelio.android.common.service.experiment;

import android.app.IntentService;
import android.content.Intent;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.client.WebApiClient;
import com.meltelio.android.common.utils.Logger;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Gets the app's experiments from the back end and keeps them in the ExperimentStorage. It is
 * started by the daily alarm (no trigger extra) and with a RequestTrigger in the string extra
 * "request_trigger" (see ExtendExperimentIntentService.getExperimentsNow).
 */
public abstract class ExperimentIntentServiceBase extends IntentService {

    public static final String REQUEST_TRIGGER_EXTRA = "request_trigger";
    public static final String EXPERIMENTS_ACTION = "experiments";

    /**
     * Why the experiments are requested; sent as the enum name.
     */
    public enum RequestTrigger {
        app_upgraded,
        user_action
    }

    @Inject
    ExperimentStorage experimentStorage;
    @Inject
    Provider<WebApiClient> webApiClientProvider;

    public ExperimentIntentServiceBase() {
        super("ExperimentIntentService");
    }

    @Override
    public void onCreate() {
        // Fields are injected before super.onCreate(), so they are set before any intent is
        // handled.
        DaggerInjector.inject(this);
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Optional<RequestTrigger> requestTrigger = getRequestTrigger(intent);
        Logger.ifmt("Getting experiments, trigger=%s", requestTrigger);
        try {
            Optional<String> experimentsJson = fetchExperimentsJson(requestTrigger);
            if (experimentsJson.isPresent()) {
                experimentStorage.storeExperimentsJson(experimentsJson.get());
            }
        } catch (Exception e) {
            Logger.e(e, "Failed to get experiments");
        }
    }

    /**
     * Absent when the intent has no trigger extra (the alarm) or an unknown one.
     */
    private static Optional<RequestTrigger> getRequestTrigger(Intent intent) {
        String requestTriggerName = intent.getStringExtra(REQUEST_TRIGGER_EXTRA);
        Optional<RequestTrigger> requestTrigger = Optional.absent();
        if (requestTriggerName != null) {
            try {
                requestTrigger = Optional.of(RequestTrigger.valueOf(requestTriggerName));
            } catch (IllegalArgumentException e) {
                Logger.wfmt("Unknown request trigger %s", requestTriggerName);
            }
        }
        return requestTrigger;
    }

    /**
     * Returns the experiments JSON in the format ExperimentStorage stores. Blocks on
     * GET android/v3/experiments?pid=..[&request_trigger=..], which answers
     * {"status": 1, "experiments": {name: {QEExperiment fields}, ...}} with the experiments this
     * device is in. Absent when the server refused (status other than 1) or sent no experiments
     * object; a failed request throws.
     */
    private Optional<String> fetchExperimentsJson(Optional<RequestTrigger> requestTrigger) throws Exception {
        WebApiClient client = webApiClientProvider.get()
                .appendAndroidAction(EXPERIMENTS_ACTION)
                .appendPid();
        if (requestTrigger.isPresent()) {
            client.appendQuery(REQUEST_TRIGGER_EXTRA, requestTrigger.get().name());
        }
        String response = new String(client.doBlocking("GET"), Charsets.UTF_8);
        JsonObject responseJson = new JsonParser().parse(response).getAsJsonObject();
        JsonElement status = responseJson.get("status");
        if (status == null || !status.isJsonPrimitive() || status.getAsInt() != 1) {
            Logger.wfmt("Experiments request refused: %s", response);
            return Optional.absent();
        }
        JsonElement experiments = responseJson.get("experiments");
        if (experiments == null || !experiments.isJsonObject()) {
            Logger.wfmt("No experiments in the answer: %s", response);
            return Optional.absent();
        }
        return Optional.of(experiments.toString());
    }
}
