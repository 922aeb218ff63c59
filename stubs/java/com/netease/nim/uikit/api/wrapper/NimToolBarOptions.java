// Stand-in for NetEase NIM UI kit's NimToolBarOptions: what UI.setToolBar applies to a toolbar.
// Subclasses (the project's ToolBarStyle) inherit titleId and titleString; they must not redeclare them.
package com.netease.nim.uikit.api.wrapper;

import java.io.Serializable;

public class NimToolBarOptions implements Serializable {

    // Navigation (back) icon of every kit toolbar; 0 means none. The host sets it.
    public static int NAVIGATE_ID = 0;

    // Title string resource id, used when titleString is empty; 0 means none.
    public int titleId = 0;

    // Title text; wins over titleId.
    public String titleString;
}
