// Stand-in for NetEase NIM SDK's SessionTypeEnum: session types.
package com.netease.nimlib.sdk.msg.constant;

public enum SessionTypeEnum {
    None, P2P, Team
}
