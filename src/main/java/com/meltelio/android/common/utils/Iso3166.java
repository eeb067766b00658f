package com.meltelio.android.common.utils;

import java.util.Arrays;
import java.util.Locale;

/**
 * Country names for ISO 3166-1 alpha-2 country codes.
 */
public class Iso3166 {

    private Iso3166() {
    }

    /**
     * The English name of the country, in any letter case; for example "fr" gives "France". Null
     * for null, empty or unknown codes.
     */
    public static String getCountryNameFromCountryCode(String countryCode) {
        if (countryCode == null) {
            return null;
        }
        String upperCode = countryCode.toUpperCase(Locale.US);
        if (!Arrays.asList(Locale.getISOCountries()).contains(upperCode)) {
            return null;
        }
        return new Locale("", upperCode).getDisplayCountry(Locale.ENGLISH);
    }
}
