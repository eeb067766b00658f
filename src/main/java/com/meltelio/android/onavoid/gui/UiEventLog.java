/*
 * Records a UI event on an element, with optional string parameters.
 */
package com.meltelio.android.onavoid.gui;

import com.meltelio.android.common.utils.UiEventLogger;

public interface UiEventLog {
    void trackUi(UiEventLogger.UiElement elementType, UiEventLogger.UiEvent uiEvent, String... parameters);
}
