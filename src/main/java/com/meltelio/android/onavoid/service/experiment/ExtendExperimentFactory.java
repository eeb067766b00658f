/*
 * Experiment factory whose default descriptor provider lists every ExtendExperimentDescriptor
 * constant and resolves an experiment name to its class, falling back to QEExperiment for names
 * not in the enum. createExperiment ignores all its arguments and returns
 * GenericExperiment.EMPTY_GENERIC_EXPERIMENT.
 */
package com.meltelio.android.onavoid.service.experiment;

import com.meltelio.android.common.service.experiment.ExperimentFactory;
import com.meltelio.android.common.service.experiment.GenericExperiment;
import com.meltelio.android.common.service.experiment.QEExperiment;
import com.meltelio.android.common.utils.Logger;

import java.util.EnumSet;
import java.util.Map;

import org.joda.time.DateTime;

public class ExtendExperimentFactory extends ExperimentFactory {

    public ExtendExperimentFactory() {
        this(new ExperimentFactory.ExperimentDescriptorProvider() {
            @Override
            public EnumSet<? extends ExperimentDescriptor> getExperimentDescriptors() {
                return EnumSet.allOf(ExtendExperimentDescriptor.class);
            }

            @Override
            public Class<? extends QEExperiment> getExperimentClass(String experimentClassName) {
                Class<? extends QEExperiment> clazz;
                try {
                    // valueOf throws IllegalArgumentException for any name that is not an exact,
                    // case-sensitive constant name, which sends unknown names to the fallback
                    // below.
                    ExtendExperimentDescriptor extendExperimentDescriptor = ExtendExperimentDescriptor.valueOf(experimentClassName);
                    clazz = extendExperimentDescriptor.getExperimentClass();
                } catch (IllegalArgumentException unknownExperiment) {
                    Logger.dfmt("Unknown experiment %s, using default class %s", experimentClassName, QEExperiment.class.toString());
                    clazz = QEExperiment.class;
                }
                return clazz;
            }
        });
    }

    public ExtendExperimentFactory(ExperimentDescriptorProvider provider) {
        super(provider);
    }

    @Override
    public GenericExperiment createExperiment(String experimentName, int experimentId, String groupId, int coverage, String groupName,
                                       DateTime creationTime, Map<String, String> groups) throws IllegalArgumentException {
        return GenericExperiment.EMPTY_GENERIC_EXPERIMENT;
    }

    public enum ExtendExperimentDescriptor implements ExperimentDescriptor {

        /**
         * Declared without arguments, so it takes the no-arg constructor and maps to QEExperiment.
         */
        aextend_you_have_notification_bytes_threashold;

        private final Class<? extends QEExperiment> clazz;

        private ExtendExperimentDescriptor() {
            this(QEExperiment.class);
        }

        private ExtendExperimentDescriptor(Class<? extends QEExperiment> clazz) {
            this.clazz = clazz;
        }

        @Override
        public String getExperimentName() {
            // Returns the constant's own name, so the same string passed to valueOf in
            // getExperimentClass leads back to this constant.
            return name();
        }

        @Override
        public Class<? extends QEExperiment> getExperimentClass() {
            return clazz;
        }
    }
}
