package com.dorvorix.app.im.ui;

import com.netease.nim.uikit.api.wrapper.NimToolBarOptions;

/**
 * The toolbar style of the project's screens (intent extra "CUSTOM_TOOLBAR_STYLE"). Title text and
 * title id come from NimToolBarOptions.
 */
public class ToolBarStyle extends NimToolBarOptions {

    // Colour resource id of the toolbar background; 0 keeps the layout's colour.
    public int backgroundColorId = 0;

    public ToolBarStyle() {
    }
}
