/*
 * Holds one experiment assignment mapped from JSON by Gson, with each field bound to a snake_case
 * key through SerializedName. Callers read it through plain getters and setters. The reporting
 * name falls back to the experiment name when it is unset. Equality and hashing cover most fields
 * but not time or the reporting name, and toString renders the whole object as indented JSON.
 */
package com.meltelio.android.common.service.experiment;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class QEExperiment extends Experiment {
	/**
	 * Matches the group against "control" without regard to case, so "Control" and "CONTROL" both
	 * count; group must be non-null or the call throws NullPointerException.
	 */
	public boolean isControlGroup() {
		return getGroup().equalsIgnoreCase("control");
	}

	/**
	 * One named parameter of the experiment, kept as an integer type and a string value, both read
	 * from JSON keys of the same names.
	 */
	public static class QEExperimentParam {
		@SerializedName("type")
		private int type;
		@SerializedName("value")
		private String value;

		/**
		 * Fields stay at their Java defaults until they are set or filled by deserialization.
		 */
		public QEExperimentParam() {
		}

		public QEExperimentParam(int type, String value) {
			this.setType(type);
			this.setValue(value);
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * Two params are equal when their type numbers match and their values match; two null
		 * values count as equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			} else if (!(o instanceof QEExperimentParam)) {
				return false;
			}
			QEExperimentParam qep = (QEExperimentParam) o;
			return type == qep.type && Objects.equal(value, qep.value);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(type, value);
		}

	}

	/**
	 * Each field below is read from and written to the JSON key given in its SerializedName, not
	 * its Java name.
	 */
	@SerializedName("in_deploy_group")
	private boolean inDeployGroup;
	@SerializedName("unit_id")
	private String unitId;
	@SerializedName("group")
	private String group;
	@SerializedName("should_log")
	private boolean shouldLog;
	@SerializedName("time")
	private long time;
	@SerializedName("exposure_ttl")
	private int exposureTTL;
	@SerializedName("hash")
	private String hash;
	@SerializedName("experiment_name")
	private String experimentName;
    @SerializedName("experiment_name_for_reporting")
    private String experimentNameForReporting;
	@SerializedName("in_experiment")
	private boolean inExperiment;
	/**
	 * Parameters keyed by name; the map is null when the JSON has no params key or the empty
	 * constructor is used.
	 */
	@SerializedName("params")
	private Map<String, QEExperimentParam> params;

	public QEExperiment() {
	}

	public QEExperiment(boolean inDeployGroup, String unitId, String group,
			boolean shouldLog, long time, int exposureTTL, String hash,
			String experimentName, String experimentNameForReporting, boolean inExperiment,
			Map<String, QEExperimentParam> params) {
		this.setInDeployGroup(inDeployGroup);
		this.setUnitId(unitId);
		this.setGroup(group);
		this.setShouldLog(shouldLog);
		this.setTime(time);
		this.setExposureTTL(exposureTTL);
		this.setHash(hash);
		this.setExperimentName(experimentName);
        this.setExperimentNameForReporting(experimentNameForReporting);
		this.setInExperiment(inExperiment);
		this.setParams(params);
	}

	public boolean isInDeployGroup() {
		return inDeployGroup;
	}

	public void setInDeployGroup(boolean inDeployGroup) {
		this.inDeployGroup = inDeployGroup;
	}

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public boolean isShouldLog() {
		return shouldLog;
	}

	public void setShouldLog(boolean shouldLog) {
		this.shouldLog = shouldLog;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getExposureTTL() {
		return exposureTTL;
	}

	public void setExposureTTL(int exposureTTL) {
		this.exposureTTL = exposureTTL;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getExperimentName() {
		return experimentName;
	}

	public void setExperimentName(String experimentName) {
		this.experimentName = experimentName;
	}

    /**
     * Returns experimentNameForReporting unless it is null or empty, in which case it returns
     * experimentName; for example, an empty reporting name with experiment name "a" gives "a".
     */
    public String getExperimentNameForReporting() {
        return Strings.isNullOrEmpty(experimentNameForReporting) ? getExperimentName() : experimentNameForReporting;
    }

    public void setExperimentNameForReporting(String experimentNameForReporting) {
        this.experimentNameForReporting = experimentNameForReporting;
    }

	public boolean isInExperiment() {
		return inExperiment;
	}

	public void setInExperiment(boolean in_experiment) {
		this.inExperiment = in_experiment;
	}

	public Map<String, QEExperimentParam> getParams() {
		return params;
	}

	public void setParams(Map<String, QEExperimentParam> params) {
		this.params = params;
	}

	/**
	 * Compares every field except time and experimentNameForReporting, so two assignments that
	 * differ only in those are equal; strings and params are compared null-safely.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof QEExperiment)) {
			return false;
		}
		QEExperiment qe = (QEExperiment) o;
		return inDeployGroup == qe.inDeployGroup
				&& Objects.equal(unitId, qe.unitId)
				&& Objects.equal(group, qe.group)
				&& shouldLog == qe.shouldLog
				&& exposureTTL == qe.exposureTTL
				&& Objects.equal(hash, qe.hash)
				&& Objects.equal(experimentName, qe.experimentName)
				&& inExperiment == qe.inExperiment
				&& Objects.equal(params, qe.params);
	}

	/**
	 * Hashes exactly the fields that equals compares, so equal objects get equal hash codes.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(inDeployGroup, unitId, group, shouldLog,
				exposureTTL, hash, experimentName, inExperiment, params);
	}

	/**
	 * Builds a new pretty-printing Gson on each call, so the output uses the JSON key names rather
	 * than the Java field names.
	 */
	@Override
	public String toString() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}
}
