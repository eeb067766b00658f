package com.meltelio.android.onavoid.gui.activity;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Puts back the real TabHost.TabSpec, to go with {@link RealTabHostShadow}.
 */
@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow {
}
