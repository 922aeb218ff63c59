// Stand-in for NetEase NIM SDK's AttachStatusEnum: transfer state of a message attachment.
package com.netease.nimlib.sdk.msg.constant;

public enum AttachStatusEnum {
    def, transferring, transferred, fail
}
