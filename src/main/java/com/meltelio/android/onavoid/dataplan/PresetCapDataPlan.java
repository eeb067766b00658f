/*
 * Models a plan with a preset cap: a limit type, a byte cap, a price and an ISO 4217 currency,
 * saved to and loaded from JSON. The limit type is stored as its enum ordinal, so saved plans
 * depend on the order in which LimitType declares its constants.
 */
package com.meltelio.android.onavoid.dataplan;

import java.util.Currency;

import org.json.JSONObject;

public class PresetCapDataPlan extends DataPlan {

    private LimitType limitType;
    private long cap;
    private double price;
    private String currency; // ISO 4217 code.


    public PresetCapDataPlan(JSONObject planData) throws Exception {
        super(planData);
    }

    public PresetCapDataPlan(String name, LimitType limitType, long cap, double price, String currency) {
        super(Type.PRESET_CAP, name);
        this.limitType = limitType;
        this.cap = cap;
        this.price = price;
        this.currency = currency;
    }

    public PresetCapDataPlan(LimitType limitType, long cap, double price, String currency) {
        super(Type.PRESET_CAP, "My preset data cap plan");
        this.limitType = limitType;
        this.cap = cap;
        this.price = price;
        this.currency = currency;
    }

    @Override
    public String serialize() throws Exception {
        JSONObject planData = new JSONObject();
        serializeTypeAndName(planData);
        // Because the ordinal is stored, reordering or inserting LimitType constants changes what
        // already saved plans mean.
        planData.put("limit_type", this.limitType.ordinal());
        planData.put("cap", this.cap);
        planData.put("price", this.price);
        planData.put("currency", this.currency);

        return planData.toString();
    }

    @Override
    public void deserialize(JSONObject planData) throws Exception {
        // The stored number is used as an index into values(). A number outside 0 to
        // values().length - 1 throws ArrayIndexOutOfBoundsException.
        this.limitType = LimitType.values()[planData.getInt("limit_type")];
        this.cap = planData.getLong("cap");
        this.price = planData.getDouble("price");
        this.currency = planData.getString("currency");
    }

    public LimitType getLimitType() {
        return this.limitType;
    }

    @Override
    public long getCap() {
        return this.cap;
    }

    public double getPrice() {
        return this.price;
    }

    /**
     * Converts the stored ISO code to its symbol for display; an unknown code throws.
     */
    public String getCurrency() {
        return Currency.getInstance(this.currency).getSymbol();
    }
}
