package com.dorvorix.app.im.webservice.base.resp;

/**
 * Status and message of every server answer. Status 200 means success, so a default-constructed
 * instance (status 0) is a failure.
 */
public class BaseResponse {

    public static final int STATUS_SUCCESS = 200;

    private int status;

    private String message;

    public BaseResponse() {
    }

    public boolean isSuccess() {
        return status == STATUS_SUCCESS;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
