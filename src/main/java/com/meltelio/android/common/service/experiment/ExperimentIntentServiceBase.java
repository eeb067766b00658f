package com.meltelio.android.common.service.experiment;

import android.app.IntentService;
import android.content.Intent;

import com.google.common.base.Optional;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.utils.Logger;

import javax.inject.Inject;

/**
 * Gets the app's experiments from the back end and keeps them in the ExperimentStorage. It is
 * started by the daily alarm (no trigger extra) and with a RequestTrigger in the string extra
 * "request_trigger" (see ExtendExperimentIntentService.getExperimentsNow).
 */
public abstract class ExperimentIntentServiceBase extends IntentService {

    public static final String REQUEST_TRIGGER_EXTRA = "request_trigger";

    /**
     * Why the experiments are requested; sent as the enum name.
     */
    public enum RequestTrigger {
        app_upgraded,
        user_action
    }

    @Inject
    ExperimentStorage experimentStorage;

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
     * Returns the experiments JSON in the format ExperimentStorage stores.
     * TODO: WebApiClient has no experiments request and the back-end address and response format
     * are not known, so nothing is fetched yet and this returns absent.
     */
    private Optional<String> fetchExperimentsJson(Optional<RequestTrigger> requestTrigger) throws Exception {
        Logger.w("No back-end request for experiments exists, nothing fetched");
        return Optional.absent();
    }
}
