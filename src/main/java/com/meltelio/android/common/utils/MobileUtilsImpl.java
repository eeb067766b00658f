package com.meltelio.android.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class MobileUtilsImpl extends BaseMobileUtils {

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
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.isNetworkRoaming();
    }

    @Override
    public String getLocalCountryName() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Uses the country of the registered network, not the SIM, so it follows the device
        // abroad.
        return Iso3166.getCountryNameFromCountryCode(tm.getNetworkCountryIso());
    }

    /**
     * Whether the network the phone is registered on for calls is a roaming network.
     */
    public boolean isVoiceRoaming() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.isNetworkRoaming();
    }

    /**
     * Whether the mobile data network is a roaming one. False on a device with no mobile data.
     */
    public boolean isDataRoaming() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return mobileInfo != null && mobileInfo.isRoaming();
    }

    /**
     * The user's "data roaming" setting. It moved from Settings.Secure to Settings.Global in API
     * 17.
     */
    @SuppressWarnings("deprecation")
    public boolean isDataRoamingAllowed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING, 0) != 0;
        } else {
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DATA_ROAMING, 0) != 0;
        }
    }

    /**
     * MCC plus MNC of the network the phone is registered on, which differs from getCarrierId
     * while roaming.
     */
    public String getCurrentCarrierId() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperator();
    }

    /**
     * Name of the network the phone is registered on.
     */
    public String getCurrentCarrierName() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperatorName();
    }
}
