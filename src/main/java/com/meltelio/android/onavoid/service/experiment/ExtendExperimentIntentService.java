/*
 * Adds a static helper that starts this service with an explicit Intent carrying the trigger's
 * string form in the "request_trigger" extra; all other behavior is inherited.
 */
package com.meltelio.android.onavoid.service.experiment;

import android.content.Context;
import android.content.Intent;

import com.meltelio.android.common.service.experiment.ExperimentIntentServiceBase;

public class ExtendExperimentIntentService extends ExperimentIntentServiceBase {

    public static void getExperimentsNow(Context context, ExperimentIntentServiceBase.RequestTrigger requestTrigger) {
        Intent intent = new Intent(context, ExtendExperimentIntentService.class);
        intent.putExtra("request_trigger", requestTrigger.toString());
        context.startService(intent);
    }

}
