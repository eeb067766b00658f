package com.meltelio.android.common;

import android.content.Context;

import com.meltelio.android.common.utils.MarauderConst;

/**
 * The values that differ between the apps built on the common code. The app's subclass is made
 * once, at start, and handed to its Dagger module; getInstance() returns it.
 */
public abstract class AppConsts {
    public static final String EXTEND_PACKAGE_NAME = "com.meltelio.android.onavoics";
    public static final String SIBLING_PACKAGE_NAME = "com.meltelio.android.onavoid";

    private static AppConsts instance;

    protected AppConsts() {
        instance = this;
    }

    public static AppConsts getInstance() {
        return instance;
    }

    /**
     * The package of the other app of the family, whose provider may hold an identity already.
     */
    public static String getOtherAppPackageName(Context context) {
        return EXTEND_PACKAGE_NAME.equals(context.getPackageName()) ? SIBLING_PACKAGE_NAME : EXTEND_PACKAGE_NAME;
    }

    public abstract String getAppPackageName();

    public abstract String getAppNameForApi();

    public abstract String getHelpFaqUrl();

    public abstract boolean isIntroductionScreenEnabled();

    public abstract boolean shouldCompress();

    public abstract MarauderConst getMarauderConsts();
}
