// Stand-in for NetEase NIM SDK's MsgTypeEnum: message types.
package com.netease.nimlib.sdk.msg.constant;

public enum MsgTypeEnum {
    undef, text, image, audio, video, location, file, tip, notification, custom
}
