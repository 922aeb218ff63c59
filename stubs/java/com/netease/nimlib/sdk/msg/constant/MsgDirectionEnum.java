// Stand-in for NetEase NIM SDK's MsgDirectionEnum: message direction.
package com.netease.nimlib.sdk.msg.constant;

public enum MsgDirectionEnum {
    Out, In
}
