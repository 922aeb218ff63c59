// Stand-in for NetEase NIM UI kit's NimUIKitImpl: holds the kit's options (bubble backgrounds).
package com.netease.nim.uikit.impl;

import com.netease.nim.uikit.api.UIKitOptions;

public final class NimUIKitImpl {

    private static final UIKitOptions options = new UIKitOptions();

    private NimUIKitImpl() {
    }

    public static UIKitOptions getOptions() {
        return options;
    }
}
