package com.meltelio.android.common.service.experiment;

/**
 * Common supertype of the two kinds of experiment the app knows: QEExperiment, which the
 * ExperimentStorage keeps, and GenericExperiment, which an ExperimentFactory builds.
 */
public abstract class Experiment {
}
