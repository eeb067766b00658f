package com.meltelio.android.common.service.experiment;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.meltelio.android.common.storage.EagerEventer;
import com.meltelio.android.common.utils.Logger;

import java.util.Map;

import javax.inject.Inject;

import org.joda.time.DateTime;

/**
 * Base Generic experiment class.
 */
public abstract class GenericExperiment extends Experiment{

	public final static GenericExperiment EMPTY_GENERIC_EXPERIMENT = new GenericExperiment() {};

	public final int id;
	public final String name;
	public final int group;
	public final String groupName;
	public final DateTime startDate; //experiment start date
	public final Map<String,String> data; //map of key->value

	@Inject
    EagerEventer eventer;


	/**
	 * Empty constructor, only used to create the EMPTY_GENERIC_EXPERIMENT.
	 */
	private GenericExperiment() {
		this(0, "", 0, "", DateTime.now(), ImmutableMap.<String,String>of());
	}

	/**
	 * Constructor.
	 * @param id Experiment ID.
	 * @param name Experiment name.
	 * @param group Experiment group.
	 * @param groupName Experiment group (human readable).
	 * @param startDate Experiment start date.
	 * @param data Experiment data.
	 */
	protected GenericExperiment(int id, String name, int group, String groupName, DateTime startDate, Map<String,String> data) {
		this.id = id;
		this.name = name;
		this.group = group;
		this.groupName = groupName;
		this.startDate = startDate;
		this.data = data;
	}


	protected void handle() {
		Logger.dfmt("Handling experiment %s", name);
        ExperimentHelper.sendExperimentEvent(eventer, id, name, group, groupName, startDate, getDataForMarauderEvent(data));
		onHandle();
	}

	/**
	 * Override this method to add custom behavior for your experiment (e.g. logging an event)
	 */
	protected void onHandle() {
	}
	
	/**
	 * Override this method in order to send different names/values of the experiment to Marauder
	 * when the experiment is handled.
	 * @param data original experiment data.
	 * @return data to send to Marauder when handling the experiment.
	 */
	protected Map<String,String> getDataForMarauderEvent(Map<String,String> data) {
		return data;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof GenericExperiment)) {
			return false;
		}
		GenericExperiment ge = (GenericExperiment)o;
		return id ==  ge.id && 
				  Objects.equal(name, ge.name) &&
				  group == ge.group &&
				  Objects.equal(groupName, ge.groupName) &&
				  Objects.equal(startDate, ge.startDate) &&
				  Objects.equal(data, ge.data);
	}	
	
	@Override
	public int hashCode() {
		return Objects.hashCode(id, name, group, groupName, startDate, data);
	}	
}
