/*
 * Fetches the preset data plans for one carrier from the dataplans service. Each element of the
 * JSON array reply is deserialized into a DataPlan.
 */
package com.meltelio.android.onavoid.client;

import android.content.Context;

import com.meltelio.android.common.client.IdentifiableClient;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.dataplan.DataPlan;
import com.meltelio.android.onavoid.dataplan.DataPlanDeserializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PresetDataPlanFetcher extends IdentifiableClient {
	public PresetDataPlanFetcher(final Context context) {
		super(context);
	}
	
	
	public List<DataPlan> fetchPresetDataPlans(final String carrierName) throws Exception {
		final Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("carrier", carrierName);
		
		final byte[] response = this.post("dataplans", parameters);
		return PresetDataPlanFetcher.parseResponse(response);
	}
	
	
	public static List<DataPlan> parseResponse(final byte[] responseData) throws Exception {
		final String jsonString = new String(responseData, "latin1");
		// The reply must be a bare JSON array with no status field; any other shape throws
		// JSONException, which reaches the caller.
		final JSONArray jsonArray = new JSONArray(jsonString);
		Logger.i("jsonString=" + jsonString);
		
		final List<DataPlan> dataPlans = new ArrayList<DataPlan>();
		// The list follows the array order; an empty array gives an empty list. The first element
		// that isn't an object throws and discards the plans already parsed.
		for (int i=0; i < jsonArray.length(); i++){
			final JSONObject serializedDataPlan = jsonArray.getJSONObject(i);
			dataPlans.add(DataPlanDeserializer.deserialize(serializedDataPlan));
		}
		
		return dataPlans;
	}
}
