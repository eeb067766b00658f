package com.meltelio.android.common.service.experiment;

import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.storage.EagerEventer;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * Sends the event that records a user's exposure to a generic (non-QE) experiment.
 */
public class ExperimentHelper {

    public static final String EXPERIMENT_EVENT_NAME = "experiment";

    private ExperimentHelper() {
    }

    /**
     * Sends one "experiment" event through the eager eventer. Its extra holds experiment_id,
     * experiment_name, group, group_name, start_date (ISO 8601) and the experiment's data map
     * under "data". None of the arguments may be null.
     */
    public static void sendExperimentEvent(EagerEventer eagerEventer, int id, String name, int group,
                                           String groupName, DateTime startDate, Map<String, String> data) {
        eagerEventer.addEvent(EXPERIMENT_EVENT_NAME, ImmutableMap.<String, Object>builder()
                .put("experiment_id", id)
                .put("experiment_name", name)
                .put("group", group)
                .put("group_name", groupName)
                .put("start_date", startDate.toString())
                .put("data", ImmutableMap.copyOf(data))
                .build());
    }
}
