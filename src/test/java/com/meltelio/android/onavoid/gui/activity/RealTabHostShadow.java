package com.meltelio.android.onavoid.gui.activity;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Puts back the real TabHost, whose tab code the reports run (Robolectric's default one is a fake).
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
}
