/*
 * Implements UiEventLog by forwarding each call unchanged to the static UiEventLogger.trackUi.
 */
package com.meltelio.android.onavoid.gui;

import com.meltelio.android.common.utils.UiEventLogger;

public class UiEventLogImpl implements UiEventLog {

    @Override
    public void trackUi(UiEventLogger.UiElement elementType, UiEventLogger.UiEvent uiEvent, String... parameters) {
        UiEventLogger.trackUi(elementType, uiEvent, parameters);
    }
}
