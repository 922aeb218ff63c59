// Stand-in for NetEase NIM SDK's MsgStatusEnum: message states.
package com.netease.nimlib.sdk.msg.constant;

public enum MsgStatusEnum {
    draft, sending, success, fail, read, unread
}
