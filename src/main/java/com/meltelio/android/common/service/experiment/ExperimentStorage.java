package com.meltelio.android.common.service.experiment;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.meltelio.android.common.storage.CommonSettings;
import com.meltelio.android.common.utils.Logger;
import com.squareup.otto.Bus;

import java.util.Map;

/**
 * Keeps the app's QE experiments. They are stored as one JSON object in the experimentsJson
 * setting, keyed by experiment name, each value holding a QEExperiment's JSON fields, e.g.
 * {"some_experiment": {"experiment_name": "some_experiment", "group": "control", ...}}. Each value
 * is read into the class the ExperimentFactory gives for its name. The parsed experiments are
 * kept in memory; storing new ones replaces them all and posts an ExperimentsUpdatedEvent on the
 * bus.
 */
public class ExperimentStorage {

    /**
     * Posted on the bus after storeExperimentsJson replaced the stored experiments.
     */
    public static class ExperimentsUpdatedEvent {
    }

    private static final Gson gson = new Gson();

    private final CommonSettings commonSettings;
    private final Bus bus;
    private final ExperimentFactory experimentFactory;
    private final Object storeLock = new Object();

    private volatile ImmutableMap<String, QEExperiment> experiments;

    private ExperimentStorage(CommonSettings commonSettings, Bus bus, ExperimentFactory experimentFactory) {
        this.commonSettings = commonSettings;
        this.bus = bus;
        this.experimentFactory = experimentFactory;
        this.experiments = loadStoredExperiments();
    }

    /**
     * Builds the storage and reads the experiments stored so far.
     */
    public static ExperimentStorage create(CommonSettings commonSettings, Bus bus, ExperimentFactory experimentFactory) {
        return new ExperimentStorage(commonSettings, bus, experimentFactory);
    }

    /**
     * Absent when no experiment with the descriptor's name is stored.
     */
    public Optional<QEExperiment> getExperiment(ExperimentFactory.ExperimentDescriptor experimentDescriptor) {
        return Optional.fromNullable(experiments.get(experimentDescriptor.getExperimentName()));
    }

    /**
     * All stored experiments by name.
     */
    public ImmutableMap<String, QEExperiment> getExperiments() {
        return experiments;
    }

    /**
     * Replaces the stored experiments with the ones in experimentsJson (the format in the class
     * comment). Malformed JSON throws JsonParseException and leaves the stored experiments as
     * they were.
     */
    public void storeExperimentsJson(String experimentsJson) throws JsonParseException {
        synchronized (storeLock) {
            ImmutableMap<String, QEExperiment> parsedExperiments = parseExperiments(experimentsJson);
            commonSettings.experimentsJson().set(experimentsJson);
            experiments = parsedExperiments;
        }
        Logger.dfmt("Stored %d experiments", experiments.size());
        bus.post(new ExperimentsUpdatedEvent());
    }

    /**
     * Nothing stored, or stored JSON that cannot be read, gives no experiments.
     */
    private ImmutableMap<String, QEExperiment> loadStoredExperiments() {
        Optional<String> storedJson = commonSettings.experimentsJson().get();
        ImmutableMap<String, QEExperiment> storedExperiments = ImmutableMap.of();
        if (storedJson.isPresent()) {
            try {
                storedExperiments = parseExperiments(storedJson.get());
            } catch (JsonParseException e) {
                Logger.e(e, "Could not read the stored experiments");
            }
        }
        return storedExperiments;
    }

    private ImmutableMap<String, QEExperiment> parseExperiments(String experimentsJson) throws JsonParseException {
        JsonElement root = new JsonParser().parse(experimentsJson);
        if (!root.isJsonObject()) {
            throw new JsonParseException("Experiments JSON is not an object: " + experimentsJson);
        }
        JsonObject experimentsObject = root.getAsJsonObject();
        ImmutableMap.Builder<String, QEExperiment> builder = ImmutableMap.builder();
        for (Map.Entry<String, JsonElement> entry : experimentsObject.entrySet()) {
            Class<? extends QEExperiment> experimentClass = experimentFactory.getExperimentClass(entry.getKey());
            QEExperiment experiment = gson.fromJson(entry.getValue(), experimentClass);
            // A JSON null reads as null, which the map cannot hold; such an entry is skipped.
            if (experiment != null) {
                builder.put(entry.getKey(), experiment);
            } else {
                Logger.wfmt("Experiment %s has no data, skipping it", entry.getKey());
            }
        }
        return builder.build();
    }
}
