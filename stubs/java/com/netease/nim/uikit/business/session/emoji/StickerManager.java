// Stand-in for NetEase NIM UI kit's StickerManager: holds the URL sticker category loaded from the
// server; the input bar offers these stickers.
package com.netease.nim.uikit.business.session.emoji;

import java.util.ArrayList;
import java.util.List;

public class StickerManager {

    private static final StickerManager instance = new StickerManager();

    private final List<UrlStickerItem> urlStickers = new ArrayList<>();

    public static StickerManager getInstance() {
        return instance;
    }

    public synchronized void clearAllStickerData() {
        urlStickers.clear();
    }

    public synchronized void setUrlStickerCategory(List<UrlStickerItem> items) {
        urlStickers.clear();
        if (items != null) {
            urlStickers.addAll(items);
        }
    }

    public synchronized List<UrlStickerItem> getUrlStickers() {
        return new ArrayList<>(urlStickers);
    }
}
