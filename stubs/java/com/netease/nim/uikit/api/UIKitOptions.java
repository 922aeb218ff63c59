// Stand-in for NetEase NIM UI kit's UIKitOptions: drawable ids of the message bubbles. The host may
// replace them (e.g. messageRightBackground with its own outgoing bubble).
package com.netease.nim.uikit.api;

import com.netease.nim.uikit.R;

public class UIKitOptions {

    // Background of incoming messages' bubbles.
    public int messageLeftBackground = R.drawable.nim_message_left_bg;

    // Background of outgoing messages' bubbles.
    public int messageRightBackground = R.drawable.nim_message_right_bg;
}
