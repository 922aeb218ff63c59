/*
 * Builds a sticker request in two levels: each MEMETypeBean is filled through its setters, the
 * beans are collected in a list for setContents, and setTo names the receiver. Neither level has
 * getters.
 */
package com.dorvorix.app.im.webservice.response;

import java.util.List;

/**
 * Request body of sendUrlStickerMessage: the receiver and the stickers sent.
 */
public class MEMERequestBody {

    private String to;
    private List<MEMETypeBean> contents;

    public void setTo(String to) {
        this.to = to;
    }

    public void setContents(List<MEMETypeBean> contents) {
        this.contents = contents;
    }

    /**
     * One sticker item; contentType is "MEME".
     */
    public static class MEMETypeBean {

        private String contentType;
        private String meme;
        private String form;

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public void setMeme(String meme) {
            this.meme = meme;
        }

        public void setForm(String form) {
            this.form = form;
        }
    }
}
