package com.dorvorix.app.im.webservice.response;

/**
 * Model of establish. code: 0 established, 1 accepted (merchant paths), 3 queued, 4 already queued (tips offer a requeue), 5 refused; msg is the server's text.
 */
public class EstablishData {

    private int code;
    private String msg;
    private String tips;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getTips() {
        return tips;
    }
}
