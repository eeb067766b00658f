package com.meltelio.android.onavoid.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class MobileUtilsImpl extends MobileUtils {

    public MobileUtilsImpl(Context context) {
        super(context);
    }

    @Override
    public String getCarrierName() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        return tm.getSimOperatorName();
    }

    @Override
    public String getCarrierId() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        // MCC plus MNC of the SIM; the string can be empty when no SIM is ready.
        return tm.getSimOperator();
    }

    @Override
    public String getCarrierCountry() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        // SIM country, which can differ from getLocalCountryName while roaming.
        return tm.getSimCountryIso();
    }

    @Override
    public boolean isRoaming() {
        TelephonyManager cm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return cm.isNetworkRoaming();
    }

    @Override
    public String getLocalCountryName() {
        TelephonyManager cm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Uses the country of the registered network, not the SIM, so it follows the device
        // abroad.
        return Iso3166.getCountryNameFromCountryCode(cm.getNetworkCountryIso());
    }
}
