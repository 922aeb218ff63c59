package com.dorvorix.app.im.webservice.response;

import java.io.Serializable;

/**
 * One summary line (sender, content) of a forwarded record; travels in the "jsonMap" intent extra.
 */
public class AbbreviatedMsgEntity implements Serializable {

    private String fromNick;
    private String content;

    public AbbreviatedMsgEntity(String fromNick, String content) {
        this.fromNick = fromNick;
        this.content = content;
    }
}
