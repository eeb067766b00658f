package com.meltelio.android.common.utils;

/**
 * Carrier, country and roaming facts about the device's mobile connection. BaseMobileUtils.get
 * picks the implementation.
 */
public interface MobileUtils {

    abstract public String getCarrierName();

    abstract public String getCarrierId();

    abstract public String getCarrierCountry();

    abstract public boolean isRoaming();
    
    abstract public String getLocalCountryName();

}
