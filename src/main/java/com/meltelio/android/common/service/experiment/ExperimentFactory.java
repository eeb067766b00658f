package com.meltelio.android.common.service.experiment;

import java.util.EnumSet;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Knows the experiments of one app: which QEExperiment class each experiment name is read into,
 * through its ExperimentDescriptorProvider, and how to build a GenericExperiment.
 */
public abstract class ExperimentFactory {

    /**
     * Names one experiment the app reads, and the class its stored data is read into.
     */
    public interface ExperimentDescriptor {
        String getExperimentName();

        Class<? extends QEExperiment> getExperimentClass();
    }

    /**
     * Lists an app's experiment descriptors and maps an experiment name to its class. Unknown
     * names are mapped by the implementation (ExtendExperimentFactory falls back to QEExperiment).
     */
    public interface ExperimentDescriptorProvider {
        EnumSet<? extends ExperimentDescriptor> getExperimentDescriptors();

        Class<? extends QEExperiment> getExperimentClass(String experimentName);
    }

    private final ExperimentDescriptorProvider experimentDescriptorProvider;

    public ExperimentFactory(ExperimentDescriptorProvider experimentDescriptorProvider) {
        this.experimentDescriptorProvider = experimentDescriptorProvider;
    }

    /**
     * The class the experiment with this name is read into, as the provider decides.
     */
    public Class<? extends QEExperiment> getExperimentClass(String experimentName) {
        return experimentDescriptorProvider.getExperimentClass(experimentName);
    }

    public abstract GenericExperiment createExperiment(String experimentName, int experimentId, String groupId,
                                                       int coverage, String groupName, DateTime creationTime,
                                                       Map<String, String> groups) throws IllegalArgumentException;
}
