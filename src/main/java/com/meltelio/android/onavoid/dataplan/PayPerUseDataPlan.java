/*
 * Describes a pay-per-use data plan as an ordered list of tiers, each with a byte cap and a price
 * per MB, plus an ISO 4217 currency code. A plan is built either from tiers directly or from JSON
 * through the DataPlan constructor. serialize writes "currency" and a "tiers" array of
 * "cap"/"price" objects, and deserialize reads those same keys back, so the two methods must
 * change together.
 */
package com.meltelio.android.onavoid.dataplan;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayPerUseDataPlan extends DataPlan {

    /**
     * One pricing band. A cap of -1 marks the band as unbounded, and getCap then reports the whole
     * plan as uncapped.
     */
    public static class Tier {
        public long cap;
        public double pricePerMb;
    }

    private List<Tier> tiers;
    private String currency; // ISO 4217 code.

    public PayPerUseDataPlan(JSONObject planData) throws Exception {
        super(planData);
    }

    public PayPerUseDataPlan(String name, List<Tier> tiers, String currency) {
        super(Type.PAY_PER_USE, name);
        this.tiers = tiers;
        this.currency = currency;
    }

    public PayPerUseDataPlan(List<Tier> tiers, String currency) {
        super(Type.PAY_PER_USE, "My pay-per-use plan");
        this.tiers = tiers;
        this.currency = currency;
    }

    @Override
    public long getCap() {
        // Adds up the tier caps: tiers of 100 and 200 give 300. The first tier with cap -1 stops
        // the loop and returns -1 whatever came before, so 100, -1, 50 gives -1. An empty tier
        // list gives 0.
        long cap = 0;
        for (Tier tier : tiers) {
            if (tier.cap == -1) {
                cap = -1;
                break;
            }
            cap += tier.cap;
        }
        return cap;
    }

    @Override
    public String serialize() throws Exception {
        JSONObject planData = new JSONObject();
        serializeTypeAndName(planData);
        planData.put("currency", this.currency);

        JSONArray serializedTiers = new JSONArray();
        // Tiers are written by index in list order, so deserialize rebuilds them in the same
        // order.
        for (int i = 0; i < this.tiers.size(); i++) {
            JSONObject serializedTier = new JSONObject();
            serializedTier.put("cap", this.tiers.get(i).cap);
            serializedTier.put("price", this.tiers.get(i).pricePerMb);
            serializedTiers.put(i, serializedTier);
        }
        planData.put("tiers", serializedTiers);

        return planData.toString();
    }

    @Override
    public void deserialize(JSONObject planData) throws Exception {
        this.currency = planData.getString("currency");
        // A new list replaces the old tiers, so deserializing again does not append to them.
        this.tiers = new ArrayList<Tier>();
        final JSONArray serializedTiers = planData.getJSONArray("tiers");
        for (int i = 0; i < serializedTiers.length(); i++) {
            final JSONObject serializedTier = serializedTiers.getJSONObject(i);
            Tier tier = new Tier();
            tier.cap = serializedTier.getLong("cap");
            tier.pricePerMb = serializedTier.getDouble("price");
            this.tiers.add(tier);
        }
    }

    /**
     * Returns the field itself, so a caller who edits the list changes this plan.
     */
    public List<Tier> getTiers() {
        return this.tiers;
    }

    /**
     * Returns the display symbol for the stored code, not the code itself. Currency.getInstance
     * throws on an unknown or null code.
     */
    public String getCurrency() {
        return Currency.getInstance(this.currency).getSymbol();
    }
}
