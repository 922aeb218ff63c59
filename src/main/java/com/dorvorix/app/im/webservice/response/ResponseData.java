package com.dorvorix.app.im.webservice.response;

import com.dorvorix.app.im.webservice.base.resp.BaseResponse;

/**
 * Every server answer: the status and message of BaseResponse plus the payload. A default instance
 * (status 0) is a failure, so it can stand in for a network error.
 */
public class ResponseData<T> extends BaseResponse {

    private T model;

    public ResponseData() {
    }

    public T getModel() {
        return model;
    }
}
