package com.meltelio.android.common.storage;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.service.experiment.ExperimentFactory;
import com.meltelio.android.common.service.experiment.ExperimentStorage;
import com.meltelio.android.common.service.experiment.QEExperiment;

import java.util.Map;

import javax.inject.Inject;

public abstract class BaseEventer {

    @Inject ExperimentStorage experimentStorage;

    public abstract void addEvent(String type, Map<String, ?> extra);

    public static final Map<String, ?> EMPTY_EXTRA = ImmutableMap.of();

    public void addEvent(String type) {
        addEvent(type, EMPTY_EXTRA);
    }

    /**
     * Add an event for an experiment, given a descriptor.
     * Only the fact that the experiment was seen and its
     * name are put in the event name, without any other details such
     * as the group / parameter.
     * @param experimentDescriptor The experiment descriptor.
     */
    public void addExperimentEvent(ExperimentFactory.ExperimentDescriptor experimentDescriptor) {
        final Optional<QEExperiment> qeExperiment = experimentStorage.getExperiment(experimentDescriptor);
        if (qeExperiment.isPresent()) {
            if (qeExperiment.get().isInExperiment()) {
                addEvent("__qe__" + qeExperiment.get().getExperimentNameForReporting());
            }
        }
    }
}
