// Stand-in for NetEase NIM UI kit's UrlStickerItem: one server sticker, as loadURLStickerData returns
// it in JSON ({"meme": id, "form": pack, "name": label, "url": image url}).
package com.netease.nim.uikit.business.session.emoji;

import java.io.Serializable;

public class UrlStickerItem implements Serializable {

    private String meme;
    private String form;
    private String name;
    private String url;

    public String getMeme() {
        return meme;
    }

    public String getForm() {
        return form;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
