// Stand-in for NetEase NIM SDK's MsgAttachment: the attachment of a message, serialisable as JSON.
package com.netease.nimlib.sdk.msg.attachment;

import java.io.Serializable;

public interface MsgAttachment extends Serializable {
    /** JSON text of the attachment; with send=true the local path is left out. */
    String toJson(boolean send);
}
