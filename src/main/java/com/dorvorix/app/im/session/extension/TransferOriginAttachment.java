package com.dorvorix.app.im.session.extension;

import com.alibaba.fastjson.JSONObject;

/**
 * The user's session was transferred away. content: {"reconnect": bool, "targetGroupId": int};
 * with reconnect set the chat ends the session and, for a positive group id, moves to that group.
 */
public class TransferOriginAttachment extends CustomAttachment {

    private boolean reconnect;
    private int targetGroupId;

    public TransferOriginAttachment() {
        super(CustomAttachment.TRANSFER_ORIGIN);
    }

    @Override
    protected void parseData(JSONObject data) {
        reconnect = data.getBooleanValue("reconnect");
        targetGroupId = data.getIntValue("targetGroupId");
    }

    @Override
    protected JSONObject packData() {
        JSONObject data = new JSONObject();
        data.put("reconnect", reconnect);
        data.put("targetGroupId", targetGroupId);
        return data;
    }

    public boolean reconnect() {
        return reconnect;
    }

    public int getTargetGroupId() {
        return targetGroupId;
    }
}
