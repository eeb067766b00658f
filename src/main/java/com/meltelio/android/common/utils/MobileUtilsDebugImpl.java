/*
 * Mobile-connection facts for debugging: carrier and country values come straight from a wrapped
 * MobileUtilsImpl, while the roaming state is read from and written to a file-backed preference so
 * it can be set by hand.
 */
package com.meltelio.android.common.utils;

import android.content.Context;

import com.meltelio.android.common.storage.FileBackedPreference;

public class MobileUtilsDebugImpl extends BaseMobileUtils {

    public static final String CARRIER_NAME = "debug_carrier_name";
    public static final String CARRIER_ID = "debug_carrier_id";
    public static final String CARRIER_COUNTRY = "debug_carrier_country";
    public static final String IS_ROAMING = "debug_is_roaming";
    public static final String LOCAL_COUNTRY_NAME = "debug_local_country_name";
    
    /**
     * Built with the same context and used for every answer except roaming.
     */
    private MobileUtilsImpl impl;

    public MobileUtilsDebugImpl(Context context) {
        super(context);
        impl = new MobileUtilsImpl(context);
    }

    @Override
    public String getCarrierName() {
        return impl.getCarrierName();
    }

    @Override
    public String getCarrierId() {
        return impl.getCarrierId();
    }

    @Override
    public String getCarrierCountry() {
        return impl.getCarrierCountry();
    }
    
    /**
     * Stores the value that isRoaming returns until it is set again; a new preference object is
     * made on each call.
     */
    public void setIsRoaming(boolean isRoaming) {
        FileBackedPreference pref =
                new FileBackedPreference(context, IS_ROAMING);
        pref.setBoolean(isRoaming);
    }

    @Override
    public boolean isRoaming() {
        FileBackedPreference pref =
                new FileBackedPreference(context, IS_ROAMING);
        // Reports not roaming until setIsRoaming has stored a value.
        return pref.getBoolean(false);
    }

    @Override
    public String getLocalCountryName() {
        return impl.getLocalCountryName();
    }
}
