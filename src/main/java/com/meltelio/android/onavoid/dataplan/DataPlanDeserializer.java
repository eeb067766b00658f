package com.meltelio.android.onavoid.dataplan;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds DataPlans from the JSON their serialize() writes, choosing the class by "type".
 */
public class DataPlanDeserializer {

    public static DataPlan deserialize(JSONObject planData) throws Exception {
        switch (DataPlan.Type.valueOf(planData.getString("type"))) {
            case PAY_PER_USE:
                return new PayPerUseDataPlan(planData);
            case PREPAID:
                return new PrepaidDataPlan(planData);
            case PRESET_CAP:
                return new PresetCapDataPlan(planData);
            case UNLIMITED:
                return new UnlimitedDataPlan(planData);
            default:
                throw new IllegalArgumentException("Unknown data plan type: " + planData.getString("type"));
        }
    }

    /**
     * One plan per array element, in order. Any bad element throws.
     */
    public static List<DataPlan> deserialize(JSONArray plansData) throws Exception {
        List<DataPlan> dataPlans = new ArrayList<DataPlan>();
        for (int i = 0; i < plansData.length(); i++) {
            dataPlans.add(deserialize(plansData.getJSONObject(i)));
        }
        return dataPlans;
    }
}
