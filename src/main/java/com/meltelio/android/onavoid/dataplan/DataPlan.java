package com.meltelio.android.onavoid.dataplan;

import org.json.JSONObject;

/**
 * A mobile data plan. Each kind serializes to a JSON object that holds "type" (the Type's name)
 * and "name" next to its own fields; DataPlanDeserializer picks the class from "type".
 */
public abstract class DataPlan {

    public static enum Type {
        PAY_PER_USE,
        PREPAID,
        PRESET_CAP,
        UNLIMITED
    }

    /**
     * Stored by ordinal, so the order must not change.
     */
    public static enum LimitType {
        MONTHLY
    }

    private final Type type;
    private final String name;

    public DataPlan(Type type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * Reads type and name, then hands the object to the subclass's deserialize().
     */
    public DataPlan(JSONObject planData) throws Exception {
        this.type = Type.valueOf(planData.getString("type"));
        this.name = planData.getString("name");
        deserialize(planData);
    }

    public abstract String serialize() throws Exception;

    public abstract void deserialize(JSONObject planData) throws Exception;

    /**
     * The data the plan allows, in bytes; -1 means no cap.
     */
    public abstract long getCap();

    protected void serializeTypeAndName(JSONObject planData) throws Exception {
        planData.put("type", type.name());
        planData.put("name", name);
    }

    public Type getType() {
        return type;
    }
}
