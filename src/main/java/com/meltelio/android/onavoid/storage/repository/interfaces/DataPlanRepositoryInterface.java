package com.meltelio.android.onavoid.storage.repository.interfaces;

import com.meltelio.android.onavoid.dataplan.DataPlan;

import java.util.Date;
import java.util.List;

/**
 * Holds the user's chosen domestic and roaming plans next to the suggested plan and the domestic
 * plans offered to choose from.
 */
public interface DataPlanRepositoryInterface {
	
	// The suggested data plan
	public abstract DataPlan getSuggestedDomesticDataPlan();
	public abstract void setSuggestedDomesticDataPlan(DataPlan suggestedDataPlan);

	// The actual data plan that the user has set
	public abstract DataPlan getDomesticDataPlan();
	public abstract void setDomesticDataPlan(DataPlan dataPlan);

	// The actual roaming data plan that the user has set
	public abstract DataPlan getRoamingDataPlan();
	public abstract void setRoamingDataPlan(DataPlan roamingDataPlan);

	// The domestic data plans available to choose from
	public abstract List<DataPlan> getAvailableDomesticDataPlans();
	public abstract void setAvailableDomesticDataPlans(List<DataPlan> availableDataPlans);
	
	public abstract Date getRoamingPlanSetupDate();
	public abstract void resetRoamingPlanStartDate();
	
	// Used when a data plan is suggested.
	public abstract String getSuggestedCarrierName();
	public abstract void setSuggestedCarrierName(String carrierName);

	/**
	 * Day of the month on which the domestic plan's cycle begins.
	 */
	public abstract int getDomesticDataPlanCycleStartDay();
	public abstract void setDomesticDataPlanCycleStartDay(int day);
	
	/**
	 * Date from which usage is counted, kept separately from the cycle start day.
	 */
	public abstract Date getCountingStartDate();
	public abstract void setCountingStartDate(Date date);

}
