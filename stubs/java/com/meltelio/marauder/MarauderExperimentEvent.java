// Small stand-in for the internal event library (com.meltelio.marauder), written for this
// project from the project's own calls. An experiment event is a plain event with no extras that
// says so in its JSON form.
package com.meltelio.marauder;

import java.util.Collections;

/**
 * Records that the user saw an experiment; the name carries the experiment, and there are no
 * extras.
 */
public class MarauderExperimentEvent extends MarauderEvent {

    public MarauderExperimentEvent(String name, long timestamp) {
        super(name, timestamp, Collections.<String, Object>emptyMap());
    }

    @Override
    public boolean isExperimentEvent() {
        return true;
    }
}
