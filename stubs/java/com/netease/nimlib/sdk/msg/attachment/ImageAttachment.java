// Stand-in for NetEase NIM SDK's ImageAttachment: a picture file with its pixel size.
package com.netease.nimlib.sdk.msg.attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageAttachment extends FileAttachment {
    private int width;
    private int height;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    void putFields(JSONObject json) throws JSONException {
        json.put("w", width);
        json.put("h", height);
    }
}
