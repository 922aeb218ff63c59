/*
 * Callback pair that takes the same type for success and for failure.
 */
package com.dorvorix.app.im.webservice.base.resp;

public interface ResponseListener<T> {

    void success(T response);

    void fail(T response);
}
