package com.meltelio.android.onavoid.utils;

import android.content.Context;

import com.meltelio.android.common.VersionInfo;

public abstract class MobileUtils {

    protected Context context;

    /**
     * Returns a new instance on every call. The debug flag selects the debug implementation.
     */
    public static MobileUtils get(Context context) {
        if (VersionInfo.DEBUG_NETWORK_VERSION) {
            return new MobileUtilsDebugImpl(context);
        } else {
            return new MobileUtilsImpl(context);
        }
    }

    public MobileUtils(Context context) {
        this.context = context;
    }

    abstract public String getCarrierName();

    abstract public String getCarrierId();

    abstract public String getCarrierCountry();

    abstract public boolean isRoaming();
    
    abstract public String getLocalCountryName();

}
