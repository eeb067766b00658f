/*
 * Models a prepaid plan as one byte cap bought at one price in an ISO 4217 currency. It
 * round-trips through JSON under "cap", "price" and "currency", next to the type and name that
 * serializeTypeAndName adds. serialize and deserialize must use the same keys for a saved plan to
 * load again.
 */
package com.meltelio.android.onavoid.dataplan;

import java.util.Currency;

import org.json.JSONObject;

public class PrepaidDataPlan extends DataPlan {

    private long cap;
    private double price;
    private String currency; // ISO 4217 code.

    public PrepaidDataPlan(JSONObject planData) throws Exception {
        super(planData);
    }

    public PrepaidDataPlan(String name, long cap, double price, String currency) {
        super(Type.PREPAID, name);
        this.cap = cap;
        this.price = price;
        this.currency = currency;
    }

    public PrepaidDataPlan(long cap, double price, String currency) {
        super(Type.PREPAID, "My prepaid plan");
        this.cap = cap;
        this.price = price;
        this.currency = currency;
    }

    @Override
    public String serialize() throws Exception {
        JSONObject planData = new JSONObject();
        serializeTypeAndName(planData);
        planData.put("cap", this.cap);
        planData.put("price", this.price);
        planData.put("currency", this.currency);

        return planData.toString();
    }

    @Override
    public void deserialize(JSONObject planData) throws Exception {
        // A missing key makes the org.json getter throw, and that exception passes straight to the
        // caller.
        this.cap = planData.getLong("cap");
        this.price = planData.getDouble("price");
        this.currency = planData.getString("currency");
    }

    @Override
    public long getCap() {
        return this.cap;
    }

    public double getPrice() {
        return this.price;
    }

    /**
     * Gives the currency symbol rather than the stored code; an unknown code makes getInstance
     * throw.
     */
    public String getCurrency() {
        return Currency.getInstance(this.currency).getSymbol();
    }
}
