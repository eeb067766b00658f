package com.meltelio.android.common.gui;

/**
 * The period a screen's statistics cover.
 */
public enum TimeFrame {
    MONTHLY
}
