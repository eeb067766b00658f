/*
 * Supplies this app's values to the common code by overriding the common AppConsts. The simple
 * name AppConsts here resolves to the class in this package, which is why the superclass has to be
 * written out in full.
 */
package com.meltelio.android.onavoid;

import com.meltelio.android.common.utils.MarauderConst;

/**
 * This app's values for the common code, taken from the constants in onavoid.AppConsts.
 */
public class ExtendAppConsts extends com.meltelio.android.common.AppConsts {
    private static final String APP_NAME_FOR_API = "extend";

    @Override
    public String getAppPackageName() {
        return AppConsts.APP_ID;
    }

    @Override
    public String getAppNameForApi() {
        return APP_NAME_FOR_API;
    }

    @Override
    public String getHelpFaqUrl() {
        return AppConsts.HELP_FAQ_URL;
    }

    @Override
    public boolean isIntroductionScreenEnabled() {
        return AppConsts.IS_INTRODUCTION_SCREEN_ENABLED;
    }

    @Override
    public boolean shouldCompress() {
        return true;
    }

    /**
     * Each call builds a new MarauderConst from the same name that the API gets.
     */
    @Override
    public MarauderConst getMarauderConsts() {
        return new MarauderConst(APP_NAME_FOR_API);
    }
}
