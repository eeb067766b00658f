/*
 * Models an unlimited plan, which has only a price and an ISO 4217 currency code and reports no
 * cap. Its JSON holds the base type and name plus "price" and "currency", and deserialize reads
 * those two keys back.
 */
package com.meltelio.android.onavoid.dataplan;

import java.util.Currency;

import org.json.JSONObject;

public class UnlimitedDataPlan extends DataPlan {

    private double price;
    private String currency; // ISO 4217 code.

    public UnlimitedDataPlan(JSONObject planData) throws Exception {
        super(planData);
    }

    public UnlimitedDataPlan(String name, double price, String currency) {
        super(Type.UNLIMITED, name);
        this.price = price;
        this.currency = currency;
    }

    public UnlimitedDataPlan(double price, String currency) {
        super(Type.UNLIMITED, "My unlimited plan");
        this.price = price;
        this.currency = currency;
    }

    @Override
    public long getCap() {
        // Uses the same -1 no-cap marker that PayPerUseDataPlan returns when one of its tiers is
        // unbounded.
        return -1; // No cap.
    }

    @Override
    public String serialize() throws Exception {
        JSONObject planData = new JSONObject();
        serializeTypeAndName(planData);
        planData.put("price", this.price);
        planData.put("currency", this.currency);

        return planData.toString();
    }

    @Override
    public void deserialize(JSONObject planData) throws Exception {
        this.price = planData.getDouble("price");
        this.currency = planData.getString("currency");
    }

    public double getPrice() {
        return this.price;
    }

    /**
     * Returns the symbol, not the code; Currency.getInstance throws on a code it does not know.
     */
    public String getCurrency() {
        return Currency.getInstance(this.currency).getSymbol();
    }
}
